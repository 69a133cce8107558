/*
 * Robolectric tests of what the app hands to Facebook, Adjust and Tapjoy, read back from static
 * fields on AppEventsLogger and Tapjoy and from the Adjust packages, sends and log level the base
 * class collects. The new-player path, the page's offer wall alert, the activity's resume and
 * pause, and blank or missing keys and auth codes are each started from a fresh activity.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsResult;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.LogLevel;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.AppConfig;
import com.solrodex.sgp.web.SgpWebView;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the app hands to Facebook, Adjust and Tapjoy.
 */
public class AnalyticsTest extends SgpTestBase {

	private static final String FACEBOOK_APPID = "100000000000001";

	/**
	 * Adjust event tokens in the order the events were packaged, for comparison with lists like
	 * adjlch, adjnew.
	 */
	private static List<String> tokens(List<ActivityPackage> events) {
		List<String> tokens = new ArrayList<String>();
		for (ActivityPackage event : events) {
			tokens.add(eventToken(event));
		}
		return tokens;
	}

	/** A fresh install's game screen shows the new-player screen; its start button makes a player. */
	private static SgpWebviewActivity pressStartOnNewPlayerScreen() {
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		game.findViewById(R.id.sgpFirst2BtnFFT).performClick();
		// The WebView appears only after the player is made, so the test waits for it rather than
		// checking straight after the click.
		waitFor(() -> game.findViewById(R.id.sgpWebView) != null);
		return game;
	}

	private static void pageAlert(SgpWebviewActivity game, String message) {
		SgpWebView webView = game.findViewById(R.id.sgpWebView);
		// Calls the WebChromeClient's onJsAlert as if the page had run alert(message); the
		// JsResult callback does nothing because the test never reads the result.
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, webView.getUrl(), message, new JsResult(r -> { }));
	}

	@Test
	public void newPlayReachesFacebookAdjustAndTapjoy() {
		SgpWebviewActivity game = pressStartOnNewPlayerScreen();
		// The first player the server made; its auth code is what Adjust and Tapjoy should
		// receive.
		String authCode = server.players().get(0).authCode;

		assertTrue(AppEventsLogger.EVENTS.contains("logEvent fb_mobile_complete_registration"));
		List<ActivityPackage> adjustEvents = adjustPackages(ActivityKind.EVENT);
		// Launch event first, then the new-player event; only the second carries the auth code, as
		// JSON in its callback parameters.
		assertEquals(Arrays.asList("adjlch", "adjnew"), tokens(adjustEvents));
		assertEquals("{\"auth_code\":\"" + authCode + "\"}", adjustEvents.get(1).getParameters().get("callback_params"));

		assertTrue(Tapjoy.connected);
		assertEquals(authCode, Tapjoy.userId);
		assertSame(game, Tapjoy.activity);
		assertEquals("123456789012", Tapjoy.gcmSender);
		assertEquals("true", Tapjoy.connectFlags.get("TJC_OPTION_ENABLE_LOGGING"));
		// Making a player reports no purchase to Tapjoy.
		assertTrue(Tapjoy.PURCHASES.isEmpty());
	}

	@Test
	public void pageOpensOfferWallAfterConnecting() {
		// 555: the server lets the game open without a play, so Tapjoy is not connected yet
		server.setRefusal("/api/create/", 555);
		SgpWebviewActivity game = pressStartOnNewPlayerScreen();
		assertFalse(Tapjoy.connected);

		pageAlert(game, "view_offer_wall");
		assertTrue(Tapjoy.connected);
		// The first alert connects but does not show the wall.
		assertEquals(0, Tapjoy.showCount);

		// content was requested on connect, and is requested again once shown
		pageAlert(game, "view_offer_wall");
		pageAlert(game, "view_offer_wall");
		assertEquals(2, Tapjoy.showCount);
	}

	@Test
	public void adjustSetUpFromConfigAndResumePauseReachFacebookAndAdjust() {
		ActivityController<SgpWebviewActivity> controller = Robolectric.buildActivity(SgpWebviewActivity.class).setup();
		ActivityPackage session = adjustPackages(ActivityKind.SESSION).get(0);
		// The last thing handed to Adjust during setup is the resume; the pause below must follow
		// it.
		assertEquals("resume", ADJUST_SENDING.get(ADJUST_SENDING.size() - 1));
		controller.pause();

		assertEquals("adjapptoken1", session.getParameters().get("app_token"));
		// SERVER_NO is 1 in the shipped config: sandbox, level ERROR (no debugger attached)
		assertEquals("sandbox", session.getParameters().get("environment"));
		assertEquals(LogLevel.ERROR, adjustLogLevel);

		// Facebook sees exactly one activate and one deactivate, both with the configured app ID,
		// from the resume and the pause.
		assertEquals(Arrays.asList("activateApp " + FACEBOOK_APPID, "deactivateApp " + FACEBOOK_APPID), AppEventsLogger.EVENTS);
		// Adjust's pause arrives later than controller.pause() returns, so it is polled for.
		waitFor(() -> "pause".equals(ADJUST_SENDING.get(ADJUST_SENDING.size() - 1)));
	}

	@Test
	public void missingKeysOrAuthCodeSendNothing() {
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		// Events from the activity's start are cleared so the checks below see only the purchase.
		AppEventsLogger.EVENTS.clear();
		adjustPackages(ActivityKind.EVENT);
		ADJUST_PACKAGES.clear();

		// A null auth code makes trackPurchaseFinished send nothing to any of the three.
		app.getAnalyticsManager().trackPurchaseFinished(game, null, "coin100", 120);
		assertTrue(AppEventsLogger.EVENTS.isEmpty());
		assertTrue(adjustPackages(ActivityKind.EVENT).isEmpty());
		assertTrue(Tapjoy.PURCHASES.isEmpty());

		// a build whose config has no Facebook, Adjust or Tapjoy key
		AnalyticsManager manager = new AnalyticsManager();
		// Overrides getValue so the Facebook, Adjust and Tapjoy keys come back empty while every
		// other key keeps its configured value.
		manager.config = new AppConfig(app) {
			@Override
			public String getValue(String name) {
				return name.matches("FACEBOOK_APPID|ADJUST_APP_TOKEN|TAPJOY_SDK_KEY") ? "" : super.getValue(name);
			}
		};
		// Reset so the assertNull below shows that initialize never set up Adjust.
		adjustLogLevel = null;
		manager.initialize(game);
		manager.trackPurchaseFinished(game, "auth-1", "coin100", 120);
		manager.sendAdjustLaunchEvent();
		manager.viewOfferWall();

		assertNull(adjustLogLevel);
		assertTrue(adjustPackages(ActivityKind.EVENT).isEmpty());
		assertTrue(AppEventsLogger.EVENTS.isEmpty());
		// Without a Tapjoy key, viewOfferWall doesn't connect.
		assertFalse(Tapjoy.connected);
	}
}
