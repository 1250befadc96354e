/*
 * Hosts one store purchase. On creation it sets up the IAP library with the intent's app id and a
 * listener, then shows the purchase dialog for the intent's item id. A completed purchase, a
 * cancellation, a dismissal or an error each sends one message to the fixed Unity object
 * "TstoreIAP" and finishes the activity. The query callbacks do nothing.
 */
package com.melbevex.tstore;

import android.os.Bundle;

import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;
import com.unity3d.player.UnityPlayer;

public class PurchaseActivity extends IAPActivity {
	/**
	 * Nothing in this class assigns these fields, so onCreate copies null and 0 into the settings.
	 */
	String BP_IP = null;
	int BP_Port = 0;
	String pName = null;
	String pTid = null;
	String pBpinfo = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	IAPLibSetting setting = new IAPLibSetting();
    	
    	setting.AppID = getIntent().getStringExtra("APP_ID");
    	setting.BP_IP = BP_IP;
    	setting.BP_Port = BP_Port;
    	setting.ClientListener = mClientListener;
	    // A failed init is only printed, and the purchase dialog is still requested afterwards.
	    try {
	    	IAPLibInit(setting);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    popPurchaseDlg(getIntent().getStringExtra("ITEM_ID"), null, null, null);
       
	}
	
	/**
	 * The listener is built during field initialization, so it already exists when onCreate puts
	 * it into the settings.
	 */
	IAPLib.OnClientListener mClientListener = new IAPLib.OnClientListener(){
		@Override
		public Boolean onItemQueryComplete() {
			return null;
		}
		@Override
		public void onItemAuthInfo(ItemAuthInfo itemAuthInfo) {
		}
		@Override
		public void onItemUseQuery(ItemUse itemUse) {
		}
		@Override
		public void onWholeQuery(ItemAuth[] itemAuths) {
		}
		
		@Override
		public void onItemPurchaseComplete() {
			IAP.log("onItemPurchaseComplete");
			// Unity receives only "complete", not the item id, so the receiving object has to
			// track which item it requested.
			UnityPlayer.UnitySendMessage("TstoreIAP", "resultSuccess", "complete");
			finish();
		}
		
		@Override
		public void onDlgPurchaseCancel() {
			IAP.log("onDlgPurchaseCancel");	
			// The three cancel callbacks all send the same "cancel" string, so Unity cannot tell
			// them apart.
			UnityPlayer.UnitySendMessage("TstoreIAP", "resultFailed", "cancel");
			finish();
		}
		
		@Override
		public void onJoinDialogCancel() {
			IAP.log("onJoinDialogCancel");
			UnityPlayer.UnitySendMessage("TstoreIAP", "resultFailed", "cancel");
			finish();
		}
		
		@Override
		public void onDlgAutoPurchaseInfoCancel() {
			IAP.log("onDlgAutoPurchaseInfoCancel");	
			UnityPlayer.UnitySendMessage("TstoreIAP", "resultFailed", "cancel");
			finish();
		}
		
		@Override
		public void onPurchaseDismiss() {
			IAP.log("onPurchaseDismiss");	
			UnityPlayer.UnitySendMessage("TstoreIAP", "resultFailed", "dismiss");
			finish();
		}
		@Override
		public void onDlgError()
		{
			IAP.log("onDlgError");	
			UnityPlayer.UnitySendMessage("TstoreIAP", "resultFailed", "error");
			finish();
		}
		@Override
		public void onError( int where, int err_code ) 
		{
			IAP.log("onError");	
			// The where and err_code arguments are not passed on, so Unity sees the same "error"
			// as from onDlgError.
			UnityPlayer.UnitySendMessage("TstoreIAP", "resultFailed", "error");
			finish();
		}
	};
}
