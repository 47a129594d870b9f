/*
 * Connects the payment framework to the Matrix channel SDK, covering SDK init, channel login,
 * real-name status lookup, order creation with payment, and the exit dialog. onCreate must run
 * first, because it creates the thread pool and main-thread handler that paying relies on. pay
 * reads the charge point and calls realpay, which either starts login or goes straight to
 * loginSuccAndPay. A successful login exchanges the token for a user id over HTTP, checks
 * real-name status and resumes payment if a game name was already set by pay. Login state lives in
 * static fields, so it outlives any one instance.
 */
package com.obtalor.PaymentSdkV2.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fxlib.util.FJHttp;
import com.obtalor.PaymentSdkV2.Log.FALog;
import com.obtalor.PaymentSdkV2.Logic.PaymentCallback;
import com.obtalor.PaymentSdkV2.PaymentBaseApplication;
import com.obtalor.gamecenter.sdk.offline.api.SdkAPI;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides PaymentAdapter hooks; every channel SDK screen is opened by sending ContainerActivity
 * an intent whose function_code selects the screen.
 */
public class Platform360 extends PlatformAdapter {

	/**
	 * These static fields carry login and order state between asynchronous callbacks and threads,
	 * and are shared by every instance.
	 */
	private static String goodsInputid = "";
	private static String accessToken = "";
	private static String gameName = "";
	private static String chargeIndex = "";
	/**
	 * Price in fen, derived in realpay from the goodsPrice string and sent as the pay amount.
	 */
	private static int goodsPriceFen;
	private static String goodsName = "";
	private static String goodsPrice = "";
	/**
	 * Set only after the order request succeeds, and read by getPayIntent, so the pay intent must
	 * be built after that request.
	 */
	private String ltOrderId;
	private static String yunweiUid = "";
	private static String qihoouserid = "";
	private static boolean isLandScape = false;
	/**
	 * Parsed from the login HTTP response; realpay reads its "id" when a token already exists, so
	 * it must be non-null whenever accessToken is non-empty.
	 */
	public static JSONObject userInfo;
	private Handler mMainHandler;
	private ExecutorService mThreadPool;
	/**
	 * Becomes true only after login errno 0 and false again if the token exchange fails;
	 * Certification360 checks it before querying.
	 */
	private static boolean isloginsuc = false;
	private PaymentCallback mcallback;

	/**
	 * Uses the application from PaymentBaseApplication rather than the context argument; any
	 * exception is printed and swallowed.
	 */
	public static void onCreateOfApplication(Context context) {
		try {
			Matrix.initInApplication(PaymentBaseApplication.getApplication());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void attachBaseContextOfApplication(Context context) {
	}

	@Override
	public void onCreate(final PaymentCallback callback) {
		mThreadPool = Executors.newCachedThreadPool();
		mMainHandler = new Handler(Looper.getMainLooper());
		// Any value other than "true" (case ignored) means portrait, including a missing key that
		// falls back to "false".
		isLandScape = getDefaultConfig(getActivity(), "is_landscape", "false")
				.equalsIgnoreCase("true");
		mcallback = callback;
		// Matrix.setActivity is called on the UI thread; the callback passed to onCreate receives
		// code 100 only when the SDK reports function code 2091, and all other codes are ignored.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FALog.i("360: init start ");
				Matrix.setActivity(getActivity(),
						new CPCallBackMgr.MatrixCallBack() {
							@Override
							public void execute(Context context,
									int fuctioncode, String functionParams) {
								switch (fuctioncode) {
								// init响应码
								case 2091: // 初始化结束
									FALog.i("360: init end ");
									callback.onCallback(100, "初始化成功", null);
									break;
								default:
									break;
								}
							}
						}, false);

			}
		});
	}

	@Override
	protected void pay(PaymentCallback callback) {
		// 获取渠道uid
		try {
			// A debug build, or a failure from SdkAPI.getUid, leaves the fixed uid "111111111" in
			// place.
			if (FALog.DEBUG) {
				yunweiUid = "111111111";
			} else {
				yunweiUid = SdkAPI.getUid();
			}
		} catch (Exception e) {
			e.printStackTrace();
			yunweiUid = "111111111";
		}

		mcallback = callback;
		gameName = getPaymentMap().get("GAME_NAME");
		chargeIndex = getPaymentMap().get("CHARGE_POINT");
		// The config key is built from the charge index, so CHARGE_POINT "3" reads
		// "charges.chargePoint_3".
		JSONObject chargePointJson = getPaymentConfig().optJSONObject(
				"charges.chargePoint_" + chargeIndex);
		goodsName = chargePointJson.optString("goodsName");
		goodsPrice = chargePointJson.optString("goodsPrice");
		goodsInputid = chargePointJson.optString("goodsInputid");
		FALog.e("goodInputid:" + goodsInputid);
		realpay(getActivity(), yunweiUid, gameName, chargeIndex, goodsPrice,
				goodsName, isLandScape, mcallback);

	}

	/**
	 * Opens the login screen; on success it keeps the token and starts a background thread that
	 * trades it for the user id, then checks real-name status and resumes payment.
	 */
	public void loginQIhoo() {
		Intent intent = getLoginIntent(getActivity(), isLandScape);
		Matrix.execute(getActivity(), intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				FALog.i("360 login finished");
				try {
					JSONObject joLoginRes = new JSONObject(data);
					// A result with no errno defaults to -1 and is handled as a cancel.
					int errno = joLoginRes.optInt("errno", -1);
					switch (errno) {
					case 0: // 登陆 成功
						JSONObject json = joLoginRes.getJSONObject("data");
						accessToken = json.getString("access_token");
						isloginsuc = true;
						// The HTTP exchange runs off the SDK callback thread, while the token is
						// bound on the current thread straight after start, so both proceed in
						// parallel.
						Thread thread = new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									String userinfo = FJHttp
											.request("http://login.service.example/single_qihoo/login",
													"access_token="
															+ accessToken,
													"post");
									FALog.i("token换取用户数据:" + userinfo);
									userInfo = new JSONObject(userinfo);
									qihoouserid = userInfo.getString("id");

									Certification360();
									// gameName is set only by pay, so a login that was not started
									// by a payment stops here without creating an order.
									if (!TextUtils.isEmpty(gameName)) {
										mcallback.onCallback(101, "登录验证", data);
										loginSuccAndPay(getActivity());
									}

								} catch (Exception e) {
									e.printStackTrace();
									// On any failure of the exchange the token is cleared, so the
									// next realpay call starts login again.
									accessToken = "";
									isloginsuc = false;
									mcallback.onCallback(101, "登录验证失败", data);
								}

							}
						});
						thread.start();
						try {
							JSONObject tj = new JSONObject();
							tj.put("access_token", accessToken);
							bindThirdLoginAccount(tj.toString(), "360");
						} catch (Exception e) {
						}
						break;
					case -1: // 取消
						// With forced login enabled, cancel and failure both reopen the login
						// screen via doLoginLogic and report nothing to the callback.
						if(isForceloginParms()){
							doLoginLogic();
						}else{
							onChannelLoginFail();
							mcallback.onCallback(101, "登录取消", data);
							try {
								JSONObject jso = new JSONObject();
								jso.put("resultCode", errno + "");
								jso.put("resultMsg", data);
								bindThirdLoginErrorMsg(jso.toString(), "360");
							} catch (Exception e) { }
						}
						
						break;

					default: // 失败
						if(isForceloginParms()){
							doLoginLogic();
						}else{
							onChannelLoginFail();
							mcallback.onCallback(101, "登录失败", data);
							try {
								JSONObject jso = new JSONObject();
								jso.put("resultCode", errno + "");
								jso.put("resultMsg", data);
								bindThirdLoginErrorMsg(jso.toString(), "360");
							} catch (Exception e) { }
						}
						break;
					}
				} catch (Exception e) {
					onChannelLoginFail();
					mcallback.onCallback(101, "登录失败", data);
				}
			}
		});
	}

	/**
	 * When no login has succeeded yet it schedules login (message 1) instead of querying; a later
	 * successful login calls this method again.
	 */
	private void Certification360() {

		FALog.i("Certificationnby 360");
		if (!isloginsuc) {
			FALog.i("Certification360 需要先登录");
			getHandler().sendEmptyMessageDelayed(1, 200);
		} else {
			queryCertificationinfo();
		}

	}

	/**
	 * Asks the SDK for the user's real-name status using the token and user id from login.
	 */
	private void queryCertificationinfo() {
		Intent intent = getAntAddictionIntent(accessToken, qihoouserid);

		Matrix.execute(getActivity(), intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				FALog.i("实名查询结果=" + data);
				boolean isDataEmpty = TextUtils.isEmpty(data);
				try {

					// An empty result, a non-zero error_code or an empty ret array produces no
					// callback at all.
					if (!isDataEmpty) {
						JSONObject jsonData = new JSONObject(data);
						// optInt returns 0 when error_code is absent, so a result without the key
						// takes the success branch.
						int errorCode = jsonData.optInt("error_code");
						if (0 == errorCode) {
							JSONObject content = jsonData
									.getJSONObject("content");
							if (content != null) {
								JSONArray contentret = content
										.getJSONArray("ret");
								if (contentret != null
										&& contentret.length() > 0) {
									JSONObject ret = contentret
											.getJSONObject(0);

									// Status 1 reports age "12" and status 2 reports "18", each
									// with the channel user id as username; status 0 opens the
									// real-name dialog, and any other value is ignored.
									int status = ret.optInt("status");
									switch (status) {
									case 1:
										FALog.i("未成年");

										try {
											JSONObject json = new JSONObject();
											json.put("age", "12");
											json.put("username", qihoouserid);
											onChannelCertificationSuccess(json);
										} catch (Exception e) {
											e.printStackTrace();
										}
										break;
									case 2:
										FALog.i("已成年");
										try {
											JSONObject json = new JSONObject();
											json.put("age", "18");
											json.put("username", qihoouserid);
											onChannelCertificationSuccess(json);
										} catch (Exception e) {
											e.printStackTrace();
										}
										break;
									case 0:
										FALog.i("未知结果，去调实名弹框");
										showCertificationDialog();
										break;
									default:
										break;
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Builds the function_code 2052 intent used by queryCertificationinfo.
	 */
	private Intent getAntAddictionIntent(String token, String qihoouserid) {
		Bundle bundle = new Bundle();
		bundle.putString("access_token", token);
		bundle.putString("qihoo_user_id", qihoouserid);
		bundle.putInt("function_code", 2052);
		Intent intent = new Intent(getActivity(), ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * The result of the dialog is only logged and is not passed back as certification success.
	 */
	private void showCertificationDialog() {

		Intent intent = getRealNameRegisterIntent(isLandScape, qihoouserid);
		Matrix.invokeActivity(getActivity(), intent,
				new IDispatcherCallback() {
					@Override
					public void onFinished(String data) {
						FALog.i("实名认证结果=" + data);
					}
				});
	}

	/**
	 * Builds the function_code 260 real-name registration intent with an empty background picture
	 * value.
	 */
	private Intent getRealNameRegisterIntent(boolean isLandScape,
			String qihoouserid) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putString("qihoo_user_id", qihoouserid);
		bundle.putString("ui_background_pictrue", "");
		bundle.putInt("function_code", 260);
		Intent intent = new Intent(getActivity(), ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	private Handler mHandler = null;

	/**
	 * Created lazily on the main looper, so scheduled login and certification steps run on the UI
	 * thread; what 1 opens login and what 2 runs Certification360.
	 */
	private Handler getHandler() {
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper()) {

				@Override
				public void dispatchMessage(Message msg) {
					// The default dispatch runs first, then the switch on msg.what.
					super.dispatchMessage(msg);
					switch (msg.what) {
					case 1: // login
						FALog.i("qihoo start login");
						loginQIhoo();
						break;
					case 2: // 先登录，后查实名
						Certification360();
						break;
					default:
						break;
					}
				}

			};

		}
		return mHandler;
	}

	/**
	 * Converts the price, then either schedules login when there is no token or creates the order
	 * at once.
	 */
	public void realpay(final Context con, String yunweiUid, String gameName,
			String chargeIndex, String goodsPrice, String goodsName,
			boolean isLandScape, final PaymentCallback callback) {

		// The price is parsed as a float before scaling, e.g. "6.00" gives 600 and "0.1" gives
		// 10.000000149, which rounds to 10.
		goodsPriceFen = Math.round(Float.parseFloat(goodsPrice) * 100);
		FALog.i("goodsPriceFen" + goodsPriceFen);
		// Without a token, payment continues only after login succeeds, through the check on
		// gameName in loginQIhoo.
		if (accessToken == null || accessToken.equals("")) {
			doLoginLogic();
		} else {
			try {
				// Refreshes the user id from the saved userInfo; if that fails, code 101 is
				// reported and no order is created.
				qihoouserid = userInfo.getString("id");
				loginSuccAndPay(con);
			} catch (Exception e) {
				e.printStackTrace();
				callback.onCallback(101, "登录失败", "登录失败");
			}
		}
	}

	/**
	 * Reads the static price, name and user fields plus ltOrderId, so it holds current values only
	 * when called after loginSuccAndPay has stored the order id.
	 */
	private Intent getPayIntent(Context con) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		// Amount is in fen, e.g. goodsPriceFen 600 is sent as "600"; product_id follows the form
		// "id_3".
		bundle.putString("amount", goodsPriceFen + "");
		bundle.putString("rate", "10");
		bundle.putString("product_name", goodsName);
		bundle.putString("product_id", "id_" + chargeIndex);
		bundle.putString("notify_uri",
				"http://pay.service.example/single_qihoo/notify");
		bundle.putString("app_name", gameName);
		bundle.putString("app_user_name", yunweiUid);
		bundle.putString("app_user_id", yunweiUid);
		bundle.putString("qihoo_user_id", qihoouserid);
		bundle.putString("app_ext_1", "1");
		bundle.putString("app_ext_2", "2");
		bundle.putString("app_order_id", ltOrderId);
		Intent intent = new Intent(con, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * The order request runs on the thread pool; the pay screen is opened from the main handler
	 * 200 ms after a status of 1.
	 */
	private void loginSuccAndPay(final Context con) {
		mThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					String resp = getOrderinfo(
							"http://pay.service.example/single_qihoo/order",
							null);
					Log.e("Payment", "resp:" + resp);
					JSONObject respJson = new JSONObject(resp);

					// Any other status, or an exception while requesting or parsing, reports code
					// 101 with the raw response or the exception message.
					if (respJson.getInt("status") == 1) {
						ltOrderId = respJson.getJSONObject("data").getString(
								"orderId");
						// 获取orderid成功后再去调用充值

						mMainHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								try {
									Intent intent = getPayIntent(con);
									intent.putExtra("function_code", 1025);
									Matrix.invokeActivity(con, intent,
											new IDispatcherCallback() {

												@Override
												public void onFinished(
														String data) {
													FALog.i("360 pay data:"
															+ data);
													if (!TextUtils
															.isEmpty(data)) {
														boolean isCallbackParseOk = false;
														try {
															JSONObject jsonRes = new JSONObject(
																	data);
															// A result without error_code keeps -1 and is
															// reported as a cancel with code 102.
															int errorCode = -1;
															if (jsonRes
																	.has("error_code")) {
																errorCode = jsonRes
																		.getInt("error_code");
															}
															// Set only after the JSON parses, so "数据格式错误" is
															// reported only when parsing or reading error_code
															// throws; unknown codes produce no callback, and
															// neither does an empty result.
															isCallbackParseOk = true;
															switch (errorCode) {
															case 0:// 支付成功
																mcallback
																		.onCallback(
																				100,
																				"支付成功",
																				data);
																break;
															case -1: // 取消
																mcallback
																		.onCallback(
																				102,
																				"支付取消",
																				data);
																break;
															case 1:
																mcallback
																		.onCallback(
																				101,
																				"支付失败",
																				data);
																break;
															case -2:
																mcallback
																		.onCallback(
																				101,
																				"支付进行中",
																				data);
																break;
															case 4010201:
																mcallback
																		.onCallback(
																				101,
																				"Token过期",
																				data);
																break;
															default:
																break;
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
														if (!isCallbackParseOk) {
															mcallback
																	.onCallback(
																			101,
																			"数据格式错误",
																			data);
														}
													}
												}
											});
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
						}, 200);

					} else {
						mcallback.onCallback(101, "创建订单失败", resp);
					}
				} catch (Exception e) {
					mcallback.onCallback(101,
							"创建订单失败，" + e.getMessage(), null);
				}
			}
		});
	}

	// 360登陆
	private Intent getLoginIntent(Context context, boolean isLandScape) {
		// Function code 257 opens the login screen, with a close icon and auto-login switch shown
		// and offline login disabled.
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtra("screen_orientation", isLandScape);
		intent.putExtra("function_code", 257);
		intent.putExtra("login_show_close_icon", true);
		intent.putExtra("support_offline", false);
		intent.putExtra("show_autologin_switch", true);
		intent.putExtra("hide_wellcom", true);
		intent.putExtra("autologin_noui", false);
		intent.putExtra("show_dlg_on_failed_autologin", true);
		return intent;
	}

	/**
	 * Reads the orientation setting again instead of using the stored field; only a "which" value
	 * of 0 keeps the game running.
	 */
	@Override
	public void exitGame(final PaymentCallback callback) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				 String channelid = getPaymentMap().get("CHANNEL_ID");
				 Log.e("1111", channelid);
				boolean isLandScape = getDefaultConfig(getActivity(),
						"is_landscape", "false").equalsIgnoreCase("true");
				Bundle bundle = new Bundle();
				bundle.putBoolean("screen_orientation", isLandScape);
				bundle.putInt("function_code", 2050);
				Intent intent = new Intent(getActivity(),
						ContainerActivity.class);
				intent.putExtras(bundle);

				Matrix.invokeActivity(getActivity(), intent,
						new IDispatcherCallback() {
							@Override
							public void onFinished(String result) {
								try {
									// A missing "which" defaults to -1 and counts as exit; a
									// result that does not parse gives no callback.
									JSONObject rs = new JSONObject(result);
									int which = rs
											.optInt("which", -1);
									switch (which) {
									case 0:
										// 取消退出
										break;
									default:
										// 退出
										callback.onCallback(
												100,
												"成功退出", null);
										break;

									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			}

		});
	}

	@Override
	public boolean hasChannelLogin() {
		return true;
	}

	/**
	 * Login always starts 200 ms later on the main looper as message 1.
	 */
	@Override
	protected void doLoginLogic() {
		getHandler().sendEmptyMessageDelayed(1, 200);
	}

	/**
	 * Message 2 runs Certification360, which logs in first when no login has succeeded.
	 */
	@Override
	protected void doCertificationLogic() {
		getHandler().sendEmptyMessageDelayed(2, 200);
	}

	@Override
	public boolean hasChannelCertification() {
		return true;
	}

	@Override
	public boolean hasChannelPreventAddition() {
		return true;
	}

}
