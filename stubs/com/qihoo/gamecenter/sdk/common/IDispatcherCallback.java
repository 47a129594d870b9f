// Stand-in for the 360 game SDK (a sign-in and billing service that can't be had here): its answer callback.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {

	void onFinished(String data);
}
