package com.obtalor.PaymentSdkV2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obtalor.PaymentSdkV2.Logic.PaymentCallback;
import com.obtalor.PaymentSdkV2.model.Platform360;
import com.obtalor.server.SdkBackend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, under Robolectric, against the backend stand-in:
 * mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	static final List<String> calls = Collections
			.synchronizedList(new ArrayList<String>());
	static final PaymentCallback listener = new PaymentCallback() {
		@Override
		public void onCallback(int code, String msg, String data) {
			System.out.println("callback: " + code + " " + msg + " " + data);
			calls.add(code + " " + msg + " " + data);
		}
	};

	static Platform360 start() throws Exception {
		if (System.getProperty("http.proxyPort") == null) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(SdkBackend
					.start(0).getAddress().getPort()));
		}
		calls.clear();
		Platform360 platform = new Platform360();
		platform.init(Robolectric.buildActivity(Activity.class).setup().get(),
				listener);
		return platform;
	}

	/** Runs the main looper until n callbacks came, or 5 seconds passed. */
	static void await(int n) throws InterruptedException {
		for (int i = 0; i < 250 && calls.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	static Map<String, String> payment(String chargePoint) {
		Map<String, String> payment = new HashMap<String, String>();
		payment.put("GAME_NAME", "Example");
		payment.put("CHARGE_POINT", chargePoint);
		return payment;
	}

	@Test
	public void run() throws Exception {
		Platform360 platform = start();
		platform.login();
		await(3); // login, then its real-name check
		platform.certification();
		await(4);
		platform.pay(payment("1"), listener);
		await(5);
		platform.pay(payment("2"), listener);
		await(6);
		platform.exitGame(listener);
		await(7);
	}
}
