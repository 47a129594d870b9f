package com.obtalor.PaymentSdkV2;

import android.app.Application;
import android.content.Context;

import com.obtalor.PaymentSdkV2.model.Platform360;

public class PaymentBaseApplication extends Application {

	private static Application application;

	public static Application getApplication() {
		return application;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		application = this;
		Platform360.attachBaseContextOfApplication(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Platform360.onCreateOfApplication(this);
	}
}
