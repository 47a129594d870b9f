// Stand-in for the 360 game SDK (a sign-in and billing service that can't be had here): its SDK event callback.
package com.qihoo.gamecenter.sdk.protocols;

import android.content.Context;

public class CPCallBackMgr {

	public interface MatrixCallBack {

		void execute(Context context, int functionCode, String functionParams);
	}
}
