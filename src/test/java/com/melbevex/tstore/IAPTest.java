/*
 * Tests the T store purchase path. purchase() checks that IAP.purchase started PurchaseActivity
 * with the app and item ids, then builds that activity. The library's dialog answers unpaid
 * through onError, so the unpaid case needs no further step. The paid case plays the completion
 * answer itself.
 */
package com.melbevex.tstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {
	private Activity game;

	@Before
	public void setUp() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
	}

	private PurchaseActivity purchase() {
		IAP.purchase("APP1", "ITEM1");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("APP1", intent.getStringExtra("APP_ID"));
		assertEquals("ITEM1", intent.getStringExtra("ITEM_ID"));
		// Robolectric does not launch the intent, so the activity is built from it. create alone
		// is enough for the set-up and dialog logs checked below.
		return Robolectric.buildActivity(PurchaseActivity.class, intent).create().get();
	}

	static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(msg)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void unpaidPurchaseReachesGameAsError() {
		PurchaseActivity activity = purchase();
		assertTrue(logged("IAPLib", "IAPLibInit app=APP1"));
		assertTrue(logged("IAPLib", "popPurchaseDlg item=ITEM1"));
		assertTrue(logged("Unity", "TstoreIAP.resultFailed(error)"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void paidPurchaseReachesGameAsComplete() {
		PurchaseActivity activity = purchase();
		// Calls the listener directly to act as the library reporting a completed payment.
		activity.mClientListener.onItemPurchaseComplete();
		assertTrue(logged("Unity", "TstoreIAP.resultSuccess(complete)"));
	}
}
