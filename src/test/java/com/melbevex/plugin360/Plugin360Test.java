/*
 * Tests Plugin360 against the local game server under Robolectric, reading results from the log:
 * plugin lines under melbevex_360 and game-object messages under Unity. Before each test, setUp
 * starts the server once per JVM and makes a new activity the Unity current activity. In tests
 * configured with ShadowMatrix, sign-in answers whatever signIn holds and payment answers paid.
 */
package com.melbevex.plugin360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Plugin360Test {
	private Activity game;

	// The test's own SDK answers: the sign-in answer the test sets, and a paid payment.
	@Implements(Matrix.class)
	public static class ShadowMatrix {
		/**
		 * Static, so each test that uses the shadow sets it before calling the plugin.
		 */
		static String signIn;

		@Implementation
		protected static void invokeActivity(Activity activity, Intent intent, IDispatcherCallback callback) {
			activity.startActivity(intent);
			// Answers at once instead of posting to the main looper as Matrix.invokeActivity does.
			// Function code 1 is sign-in, and any other code gets error_code 0.
			callback.onFinished(intent.getIntExtra("function_code", 0) == 1 ? signIn : "{\"error_code\":0,\"error_msg\":\"\"}");
		}
	}

	@Before
	public void setUp() throws Exception {
		GameServer.start();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
	}

	/**
	 * Returns the rest of the first message under tag that starts with prefix, or null if none
	 * does. For example, prefix "ac=" on "ac=xyz" gives "xyz".
	 */
	private static String logged(String tag, String prefix) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(prefix)) {
				return item.msg.substring(prefix.length());
			}
		}
		return null;
	}

	private static String awaitMessage() throws InterruptedException {
		// Idles the main looper on each round so that posted callbacks run, waiting up to 200 × 50
		// ms, about 10 s. It returns the first message sent to the Player object, without its
		// "Player." prefix.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String message = logged("Unity", "Player.");
			if (message != null) {
				return message;
			}
			Thread.sleep(50);
		}
		fail("the game object got no message");
		// Never reached, since fail throws; it is there only because the method must return a
		// value.
		return null;
	}

	@Test
	public void initLogsStartupAnswer() {
		Plugin360.init();
		assertEquals("{\"errno\":0,\"msg\":\"started\"}", logged("melbevex_360", "matrix startup callback,result is "));
	}

	@Test
	public void loginGivesServersUserForCode() throws Exception {
		Plugin360.login("Player");
		String message = awaitMessage();
		assertEquals(1, shadowOf(game).getNextStartedActivity().getIntExtra("function_code", 0));
		// The server works out the user from the authorization code, so running userOf on the code
		// the plugin logged must give the user the game received.
		assertEquals("resultSuccess(" + GameServer.userOf(logged("melbevex_360", "parseAuthorizationCode=")) + ")", message);
	}

	@Test
	@Config(shadows = ShadowMatrix.class, instrumentedPackages = "com.qihoopay.insdk.matrix")
	public void cancelledSignInFailsWithoutAskingServer() throws Exception {
		ShadowMatrix.signIn = "{\"errno\":4009911,\"errmsg\":\"cancelled\"}";
		Plugin360.login("Player");
		assertEquals("resultFailed(login failed)", awaitMessage());
		// Clears the log so that awaitMessage finds the purchase's message and not the earlier
		// login failure.
		ShadowLog.clear();
		Plugin360.purchase("Player", "Gems", "gems100", "600", "u1", "Alice");
		assertEquals("resultFailed(login failed)", awaitMessage());
		// No logged https URL shows that no credential request went to the server.
		assertNull(logged("melbevex_360", "https://"));
	}

	@Test
	public void stream2StringClosesStream() throws Exception {
		final boolean[] closed = {false};
		InputStream in = new ByteArrayInputStream("a|b".getBytes("UTF-8")) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// One line "a|b" comes back as "a|b\n", since each line read is followed by a newline.
		assertEquals("a|b\n", Plugin360.stream2String(in));
		assertTrue(closed[0]);
	}

	@Test
	public void unpaidPurchaseFailsAfterPayScreen() throws Exception {
		Plugin360.purchase("Player", "Gems", "gems100", "600", "u1", "Alice");
		assertEquals("resultFailed(not paid)", awaitMessage());
		Intent pay = shadowOf(game).getNextStartedActivity();
		// The server answers user|token. The pipe is escaped because split takes a regex, and a
		// bare | would split between every character.
		String[] credential = logged("melbevex_360", "responseStr:").trim().split("\\|");
		assertEquals(GameServer.userOf(logged("melbevex_360", "parseAuthorizationCode=")), credential[0]);
		assertEquals(2, pay.getIntExtra("function_code", 0));
		assertEquals("Gems", pay.getStringExtra("product_name"));
		assertEquals("gems100", pay.getStringExtra("product_id"));
		assertEquals("600", pay.getStringExtra("amount"));
		// purchase is given no rate, yet the pay intent carries "100".
		assertEquals("100", pay.getStringExtra("rate"));
		assertEquals(credential[0], pay.getStringExtra("qihoo_user_id"));
		assertEquals(credential[1], pay.getStringExtra("access_token"));
		assertEquals("http://game-server.example/Ch360CreditsCallback.ashx", pay.getStringExtra("notify_uri"));
		assertEquals("u1", pay.getStringExtra("app_user_id"));
		assertEquals("Alice", pay.getStringExtra("app_user_name"));
	}

	@Test
	@Config(shadows = ShadowMatrix.class, instrumentedPackages = "com.qihoopay.insdk.matrix")
	public void paidPurchaseGivesProductId() throws Exception {
		ShadowMatrix.signIn = "{\"errno\":0,\"data\":{\"code\":\"abc\"}}";
		Plugin360.purchase("Player", "Gems", "gems100", "600", "u1", "Alice");
		// The shadowed sign-in yields code abc, and payment answers error_code 0, so the success
		// message carries the product id.
		assertEquals("resultSuccess(gems100)", awaitMessage());
	}

	@Test
	public void destroyReachesSdk() {
		Plugin360.destroy();
		// Index 0 relies on "destroy" being the first Matrix message logged in this test.
		assertEquals("destroy", ShadowLog.getLogsForTag("Matrix").get(0).msg);
	}
}
