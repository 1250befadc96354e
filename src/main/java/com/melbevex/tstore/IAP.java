/*
 * Starts a store purchase from Unity by launching PurchaseActivity with the app and item ids as
 * extras; log tags its output and prints "null" for a null message.
 */
package com.melbevex.tstore;

import android.content.Intent;
import android.util.Log;

import com.feelingk.iap.IAPLibSetting;
import com.unity3d.player.UnityPlayer;

public class IAP {
	
	private static IAPLibSetting settings;
	
	public static void purchase(String APP_ID, String ItemID)
	{	
		log("purchase "+ItemID);
		Intent intent = new Intent(UnityPlayer.currentActivity, PurchaseActivity.class);
		intent.putExtra("APP_ID", APP_ID);
		intent.putExtra("ITEM_ID", ItemID);
		// Returns at once; the purchase outcome reaches Unity later from PurchaseActivity.
		UnityPlayer.currentActivity.startActivity(intent);

		log("requestPurchaseItem called for app=" + APP_ID + " item=" + ItemID);
	}
	
	public static void log(String msg)
	{
		Log.d("IAP T-STORE", msg==null?"null":msg);
	}
}
