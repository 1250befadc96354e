// Stand-in for the T store IAP library (billing, not rebuilt): an Activity whose purchase dialog
// always answers unpaid, through the listener's onError.
package com.feelingk.iap;

import android.app.Activity;
import android.util.Log;

public class IAPActivity extends Activity {
	private static final String TAG = "IAPLib";
	private IAPLibSetting setting;

	protected void IAPLibInit(IAPLibSetting setting) {
		Log.i(TAG, "IAPLibInit app=" + setting.AppID);
		this.setting = setting;
	}

	protected void popPurchaseDlg(String pid, String pName, String pTid, String pBpinfo) {
		Log.i(TAG, "popPurchaseDlg item=" + pid);
		setting.ClientListener.onError(0, 1);
	}
}
