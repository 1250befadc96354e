// Stand-in for the 360 game SDK (a sign-in and billing service, not rebuilt). Sign-in (function_code 1)
// signs the player in with a new authorization code; payment (function_code 2) always answers unpaid.
package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.UUID;

public class Matrix {
	private static final String TAG = "Matrix";

	public static void init(Activity activity, boolean isDebug, IDispatcherCallback callback) {
		Log.i(TAG, "init");
		callback.onFinished("{\"errno\":0,\"msg\":\"started\"}");
	}

	public static void invokeActivity(Activity activity, Intent intent, final IDispatcherCallback callback) {
		final int functionCode = intent.getIntExtra("function_code", 0);
		Log.i(TAG, "invokeActivity function_code=" + functionCode);
		activity.startActivity(intent);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (functionCode == 1) {
					callback.onFinished("{\"errno\":0,\"data\":{\"code\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}}");
				} else {
					callback.onFinished("{\"error_code\":1,\"error_msg\":\"not paid\"}");
				}
			}
		});
	}

	public static void destroy(Activity activity) {
		Log.i(TAG, "destroy");
	}
}
