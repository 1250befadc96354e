// Stand-in for the T store IAP library (billing, not rebuilt): the listener that the library answers.
package com.feelingk.iap;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

public class IAPLib {
	public interface OnClientListener {
		Boolean onItemQueryComplete();
		void onItemAuthInfo(ItemAuthInfo itemAuthInfo);
		void onItemUseQuery(ItemUse itemUse);
		void onWholeQuery(ItemAuth[] itemAuths);
		void onItemPurchaseComplete();
		void onDlgPurchaseCancel();
		void onJoinDialogCancel();
		void onDlgAutoPurchaseInfoCancel();
		void onPurchaseDismiss();
		void onDlgError();
		void onError(int where, int err_code);
	}
}
