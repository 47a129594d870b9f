// Stand-in for the 360 game SDK (a sign-in and billing service that can't be had here): it shows no screen and
// answers each request at once, by the intent's function_code, with the JSON that the channel reads. Pay answers
// unpaid. ANSWERS replaces the answer to a function_code.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Matrix {

	public static final Map<Integer, String> ANSWERS = new ConcurrentHashMap<Integer, String>();
	private static Context application;

	public static void initInApplication(Context context) {
		application = context;
	}

	public static void setActivity(Activity activity,
			CPCallBackMgr.MatrixCallBack callback, boolean debug) {
		if (application == null) {
			throw new IllegalStateException("initInApplication first");
		}
		callback.execute(activity, 2091, "");
	}

	public static void execute(Context context, Intent intent,
			IDispatcherCallback callback) {
		int functionCode = intent.getIntExtra("function_code", 0);
		String answer = ANSWERS.get(functionCode);
		if (answer == null) {
			switch (functionCode) {
			case 257: // login
				answer = "{\"errno\":0,\"data\":{\"access_token\":\""
						+ UUID.randomUUID() + "\"}}";
				break;
			case 2052: // real-name status: 2, of age
				answer = "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":2}]}}";
				break;
			case 1025: // pay: unpaid
				answer = "{\"error_code\":1,\"error_msg\":\"unpaid\"}";
				break;
			case 2050: // exit confirmed
				answer = "{\"which\":2}";
				break;
			default: // 260, the real-name dialog, closed
				answer = "{\"status\":0}";
				break;
			}
		}
		callback.onFinished(answer);
	}

	public static void invokeActivity(Context context, Intent intent,
			IDispatcherCallback callback) {
		execute(context, intent, callback);
	}
}
