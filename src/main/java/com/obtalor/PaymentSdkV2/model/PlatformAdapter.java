package com.obtalor.PaymentSdkV2.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fxlib.util.FJHttp;
import com.obtalor.PaymentSdkV2.Log.FALog;
import com.obtalor.PaymentSdkV2.Logic.PaymentCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class PlatformAdapter {

	private Activity mActivity;
	private PaymentCallback mListener;
	private JSONObject mPaymentConfig;
	private final HashMap<String, String> mPaymentMap = new HashMap<String, String>();

	public void init(Activity activity, PaymentCallback listener) {
		mActivity = activity;
		mListener = listener;
		mPaymentMap.put("CHANNEL_ID",
				getDefaultConfig(activity, "CHANNEL_ID", "360"));
		onCreate(listener);
	}

	public void login() {
		doLoginLogic();
	}

	public void certification() {
		doCertificationLogic();
	}

	public void pay(Map<String, String> payment, PaymentCallback callback) {
		mPaymentMap.putAll(payment);
		pay(callback);
	}

	protected Activity getActivity() {
		return mActivity;
	}

	protected Map<String, String> getPaymentMap() {
		return mPaymentMap;
	}

	protected String getDefaultConfig(Context context, String key,
			String defaultValue) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null && metaData.get(key) != null) {
				return String.valueOf(metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			FALog.e("no meta-data: " + e.getMessage());
		}
		return defaultValue;
	}

	protected boolean isForceloginParms() {
		return Boolean.parseBoolean(getDefaultConfig(mActivity, "force_login",
				"false"));
	}

	protected JSONObject getPaymentConfig() {
		if (mPaymentConfig == null) {
			try (InputStream in = mActivity.getAssets().open(
					"payment_config.json")) {
				mPaymentConfig = new JSONObject(new String(in.readAllBytes(),
						"UTF-8"));
			} catch (Exception e) {
				throw new IllegalStateException("payment config", e);
			}
		}
		return mPaymentConfig;
	}

	protected String getOrderinfo(String url, String params)
			throws IOException {
		StringBuilder body = new StringBuilder(params == null ? "" : params);
		for (Map.Entry<String, String> entry : mPaymentMap.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return FJHttp.request(url, body.toString(), "post");
	}

	protected void bindThirdLoginAccount(String json, String channel) {
		mListener.onCallback(100, "登录成功", json);
	}

	protected void bindThirdLoginErrorMsg(String json, String channel) {
		FALog.e(channel + " login error: " + json);
	}

	protected void onChannelLoginFail() {
		FALog.e("channel login fail");
	}

	protected void onChannelCertificationSuccess(JSONObject json) {
		mListener.onCallback(100, "实名认证成功", json.toString());
	}

	public abstract void onCreate(PaymentCallback callback);

	protected abstract void pay(PaymentCallback callback);

	public abstract void exitGame(PaymentCallback callback);

	public abstract boolean hasChannelLogin();

	public abstract boolean hasChannelCertification();

	public abstract boolean hasChannelPreventAddition();

	protected abstract void doLoginLogic();

	protected abstract void doCertificationLogic();
}
