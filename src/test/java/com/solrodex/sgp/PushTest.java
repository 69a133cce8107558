/*
 * Covers push. On start the splash takes a Firebase token, posts it to the platform server's
 * device token endpoint, hands it to Tapjoy and creates the notification channel.
 * SgpFirebaseMessagingService turns a message into a notification, or passes it to Tapjoy when it
 * carries a fiverocks key. Messages are delivered by building the service and calling
 * onMessageReceived with a data map. The base class resets the server and Tapjoy's records before
 * each test, so every count here starts from zero.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.fcm.SgpFirebaseMessagingService;
import com.solrodex.sgp.fcm.SgpPushManager;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.PlatformServer;

/**
 * Push registration from the splash, and push messages as notifications.
 */
public class PushTest extends SgpTestBase {

	/**
	 * The server keys device tokens by app id; the same id is the one isAppDecision accepts.
	 */
	private static final String APP_ID = "101";

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Arguments alternate key and value; no arguments give an empty map, which stands for an empty
	 * message.
	 */
	private static Map<String, String> data(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private void deliver(Map<String, String> data) {
		// create() runs onCreate before the message arrives, as the system would.
		Robolectric.buildService(SgpFirebaseMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage(data));
	}

	@Test
	public void splashRegistersThePushTokenAndCreatesTheChannel() throws Exception {
		Robolectric.buildActivity(SgpSplashActivity.class).setup();

		// Asking for a token with the sender id and the FCM scope yields the same token the splash
		// registered.
		String token = FirebaseInstanceId.getInstance().getToken(app.getString(R.string.GCM_SENDER_ID), "FCM");
		// Registration runs in the background, so the test waits until the server has stored a
		// token.
		waitFor(() -> !server.deviceTokens(APP_ID).isEmpty());
		assertEquals(token, server.deviceTokens(APP_ID).get(0));
		// The token request also carries an appKey parameter.
		assertEquals("sgp-standin-app-key", server.requests("/device/token").get(0).param("appKey"));
		assertEquals(token, Tapjoy.deviceToken);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channel id and name come from string resources, and the importance must be HIGH.
		NotificationChannel channel = nm.getNotificationChannel(app.getString(R.string.DEFAULT_PUSH_CHANNEL_ID));
		assertNotNull(channel);
		assertEquals(app.getString(R.string.DEFAULT_PUSH_CHANNEL_NAME), String.valueOf(channel.getName()));
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
	}

	@Test
	public void messageBecomesNotificationThatOpensThePushActivity() {
		// A message key alone is enough to produce one notification.
		deliver(data("message", "Your stamina is full"));

		assertEquals(1, notifications().getAllNotifications().size());
		Notification n = notifications().getAllNotifications().get(0);
		assertEquals("SGP Game", shadowOf(n).getContentTitle());
		assertEquals("Your stamina is full", shadowOf(n).getContentText());
		assertEquals("Your stamina is full", String.valueOf(n.tickerText));
		assertEquals(R.drawable.s_icon, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		// Auto-cancel removes the notification once it is tapped.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(app.getString(R.string.DEFAULT_PUSH_CHANNEL_ID), n.getChannelId());

		// Tapping starts the activity named by FCM_PUSH_CLASS_NAME and carries the message text
		// along as an extra.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertTrue(shadowOf(n.contentIntent).isActivity());
		assertEquals(app.getString(R.string.FCM_PUSH_CLASS_NAME), tap.getComponent().getClassName());
		assertEquals("Your stamina is full", tap.getStringExtra("message"));
	}

	@Test
	public void fiverocksMessageGoesToTapjoyAndEmptyOneDoesNothing() {
		Map<String, String> fiverocks = data("message", "Come back", "fiverocks", "campaign1");
		// The fiverocks map reaches Tapjoy unchanged and posts no notification; the empty map is
		// dropped without any effect.
		deliver(fiverocks);
		deliver(data());

		assertEquals(1, Tapjoy.REMOTE_NOTIFICATIONS.size());
		assertEquals(fiverocks, Tapjoy.REMOTE_NOTIFICATIONS.get(0));
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	/** Tokens the device-token endpoint was sent (a splash of an earlier test may still post). */
	private static List<String> postedTokens() {
		List<String> tokens = new ArrayList<String>();
		for (PlatformServer.Request r : server.requests("/device/token")) {
			tokens.add(r.param("token"));
		}
		return tokens;
	}

	@Test
	public void registerDevicePostsNothingForEmptyTokenAndReportsRefusalWithoutRetry() {
		// An empty token returns true, yet nothing is posted.
		assertTrue(SgpPushManager.registerDevice(app, ""));
		assertFalse(postedTokens().contains(""));

		// The endpoint now answers 500; registerDevice returns false, and the token is posted
		// exactly once, so no retry.
		server.setRefusal("/device/token", 500);
		assertFalse(SgpPushManager.registerDevice(app, "token-1"));
		assertEquals(1, Collections.frequency(postedTokens(), "token-1"));
	}
}
