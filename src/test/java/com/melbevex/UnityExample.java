/*
 * Runs the game's side of both plug-ins in one test. It starts the local HTTPS game server and
 * makes a fresh Robolectric activity the Unity current activity. It then signs in, buys and shuts
 * down through Plugin360, and buys through IAP. After each step it prints the new Unity messages.
 */
package com.melbevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melbevex.plugin360.Plugin360;
import com.melbevex.tstore.IAP;
import com.melbevex.tstore.PurchaseActivity;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Does Unity's part for the two plug-ins, under Robolectric: mvn -q test -Dtest=UnityExample
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * Index of the next Unity message to print, kept across print calls so each message is printed
	 * once.
	 */
	private int printed;

	// Prints what the game objects got, once they have got `count` messages in all (10 s at the most).
	private void print(int count) throws InterruptedException {
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		// This loop runs up to 200 rounds of 50 ms, about 10 s. Each round runs the queued
		// main-looper tasks, which is where Matrix posts its callbacks.
		for (int i = 0; i < 200 && messages.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			messages = ShadowLog.getLogsForTag("Unity");
		}
		for (; printed < messages.size(); printed++) {
			System.out.println(messages.get(printed).msg);
		}
	}

	@Test
	public void run() throws Exception {
		GameServer.start();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		Plugin360.init();
		Plugin360.login("Player");
		print(1);
		Plugin360.purchase("Player", "Gems", "gems100", "600", "u1", "Alice");
		print(2);
		Plugin360.destroy();
		IAP.purchase("APP1", "ITEM1");
		// Robolectric does not launch the started intent, so the test builds PurchaseActivity from
		// it here.
		Robolectric.buildActivity(PurchaseActivity.class, shadowOf(game).getNextStartedActivity()).create();
		print(3);
	}
}
