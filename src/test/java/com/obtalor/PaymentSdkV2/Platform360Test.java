package com.obtalor.PaymentSdkV2;

import static com.obtalor.PaymentSdkV2.Example.await;
import static com.obtalor.PaymentSdkV2.Example.calls;
import static com.obtalor.PaymentSdkV2.Example.listener;
import static com.obtalor.PaymentSdkV2.Example.payment;
import static com.obtalor.PaymentSdkV2.Example.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtalor.PaymentSdkV2.model.Platform360;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Platform360Test {

	private static final String UNPAID = "{\"error_code\":1,\"error_msg\":\"unpaid\"}";

	@Before
	public void logOut() throws Exception {
		// Platform360 keeps the login and the pay in static fields
		for (Field field : Platform360.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				Class<?> type = field.getType();
				field.setAccessible(true);
				field.set(null, type == String.class ? "" : type == boolean.class ? false
						: type == int.class ? 0 : null);
			}
		}
		Matrix.ANSWERS.clear();
	}

	private static boolean logged(String msg) {
		return ShadowLog.getLogsForTag("FALog").stream().anyMatch(item -> item.msg.equals(msg));
	}

	@Test
	public void appStartKeepsTheApplicationAndInitGives100() throws Exception {
		assertSame(RuntimeEnvironment.getApplication(), PaymentBaseApplication.getApplication());
		start();
		assertEquals(Arrays.asList("100 初始化成功 null"), calls);
	}

	@Test
	public void loginExchangesTheTokenForTheUserId() throws Exception {
		start().login();
		await(3);
		assertTrue(calls.stream().anyMatch(call -> call.startsWith("100 登录成功 {\"access_token\":")));
		// the id that the backend gives for the token reaches the real-name check
		assertTrue(calls.stream().anyMatch(
				call -> call.matches("100 实名认证成功 \\{\"age\":\"18\",\"username\":\"\\d+\"}")));
	}

	@Test
	public void loginCancelledGives101() throws Exception {
		Matrix.ANSWERS.put(257, "{\"errno\":-1}");
		start().login();
		await(2);
		assertEquals(Arrays.asList("100 初始化成功 null", "101 登录取消 {\"errno\":-1}"), calls);
	}

	@Test
	public void certificationLogsInFirstThenHandsOnTheAge() throws Exception {
		start().certification();
		await(3);
		assertTrue(calls.stream().anyMatch(call -> call.startsWith("100 登录成功 ")));
		assertTrue(calls.stream().anyMatch(call -> call.startsWith("100 实名认证成功 {\"age\":\"18\"")));
	}

	@Test
	public void certificationStatusOneIsAMinorAndZeroOpensTheDialog() throws Exception {
		Platform360 platform = start();
		Matrix.ANSWERS.put(2052, "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":1}]}}");
		platform.certification();
		await(3);
		assertTrue(calls.get(2).startsWith("100 实名认证成功 {\"age\":\"12\""));
		Matrix.ANSWERS.put(2052, "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":0}]}}");
		platform.certification();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(3, calls.size());
		assertTrue(logged("实名认证结果={\"status\":0}"));
	}

	@Test
	public void payLogsInThenPaysTheChargePoint() throws Exception {
		Matrix.ANSWERS.put(1025, "{\"error_code\":0}");
		start().pay(payment("3"), listener);
		await(5);
		assertTrue(logged("goodsPriceFen990")); // 9.90
		assertEquals("100 支付成功 {\"error_code\":0}", calls.get(4));
	}

	@Test
	public void userInfoFailedThenPayLogsInAgain() throws Exception {
		Platform360 platform = start();
		String port = System.getProperty("http.proxyPort");
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		try {
			platform.login();
			await(3);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertTrue(calls.stream().anyMatch(call -> call.startsWith("101 登录验证失败 ")));
		Matrix.ANSWERS.put(1025, "{\"error_code\":0}");
		platform.pay(payment("1"), listener);
		await(7);
		assertEquals("100 支付成功 {\"error_code\":0}", calls.get(calls.size() - 1));
	}

	@Test
	public void refusedOrderGives101() throws Exception {
		Platform360 platform = start();
		platform.login();
		await(3);
		Map<String, String> noGameName = payment("1");
		noGameName.remove("GAME_NAME");
		platform.pay(noGameName, listener);
		await(4);
		assertEquals("101 创建订单失败 {\"status\":0,\"msg\":\"no GAME_NAME\"}", calls.get(3));
	}

	@Test
	public void payCancelledBadDataAndUnpaidNeedNoNewLogin() throws Exception {
		Platform360 platform = start();
		platform.login();
		await(3);
		Matrix.ANSWERS.put(1025, "{\"error_code\":-1}");
		platform.pay(payment("1"), listener);
		await(4);
		Matrix.ANSWERS.put(1025, "not json");
		platform.pay(payment("1"), listener);
		await(5);
		Matrix.ANSWERS.remove(1025);
		platform.pay(payment("2"), listener);
		await(6);
		assertEquals(Arrays.asList("102 支付取消 {\"error_code\":-1}", "101 数据格式错误 not json",
				"101 支付失败 " + UNPAID), calls.subList(3, 6));
	}

	@Test
	public void exitCancelledThenConfirmed() throws Exception {
		Platform360 platform = start();
		Matrix.ANSWERS.put(2050, "{\"which\":0}");
		platform.exitGame(listener);
		Matrix.ANSWERS.remove(2050);
		platform.exitGame(listener);
		assertEquals(Arrays.asList("100 初始化成功 null", "100 成功退出 null"), calls);
	}

	@Test
	public void theChannelProvidesLoginCertificationAndPreventAddiction() {
		Platform360 platform = new Platform360();
		assertTrue(platform.hasChannelLogin() && platform.hasChannelCertification()
				&& platform.hasChannelPreventAddition());
	}
}
