/*
 * Launches SgpWebviewActivity under Robolectric and walks the start flow by clicking menu buttons.
 * It then checks what the test server recorded, the account rows stored, the URL loaded into the
 * WebView, the dialog shown and whether the process was killed. With a stored account the menu is
 * sgpFirstBase (Top, My page, Facebook); without one it is sgpFirst2Base (FFT, Facebook). Server
 * answers are steered per test with setRefusal, which forces a status code on a path, with player
 * fields such as status and facebookId, and with stop and start. Facebook logins sign in the user
 * a test names with setStandInUserId.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.solrodex.sgp.activity.SgpOauthActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import stub.PlatformServer;

/**
 * The start-up flow, new play, continue/Top/My page, Facebook start and the start
 * errors, each from SgpWebviewActivity's start against the platform server stand-in.
 */
public class StartupPlayTest extends SgpTestBase {

	/**
	 * The game's start page; a played account loads it with query(p) appended.
	 */
	private static final String APP_URL = PlatformServer.GAME_URL + "index.html";

	private SgpWebviewActivity start(Intent intent) {
		return Robolectric.buildActivity(SgpWebviewActivity.class, intent).setup().get();
	}

	/** A returning user (TERM1/AUTH1) on a phone with Play billing (its receipt recovery runs at start). */
	private PlatformServer.Player returningPlayer() {
		// Called before start() in every test, so the account is already stored when the activity
		// reads it at launch.
		bindBillingStandIn();
		storePlayer();
		return server.player("AUTH1");
	}

	/**
	 * The WebView exists only once the flow reaches the game, so this waits for it; a play-limit
	 * start is still without one when its dialog shows.
	 */
	private static String gameUrl(SgpWebviewActivity game) {
		waitFor(() -> game.findViewById(R.id.sgpWebView) != null);
		return shadowOf((WebView) game.findViewById(R.id.sgpWebView)).getLastLoadedUrl();
	}

	/**
	 * For TERM1/AUTH1 this is "?termId=TERM1&authCode=AUTH1".
	 */
	private static String query(PlatformServer.Player p) {
		return "?termId=" + p.termId + "&authCode=" + p.authCode;
	}

	/**
	 * Robolectric records a kill of the app's own pid instead of ending the run, so an exit can be
	 * asserted.
	 */
	private static boolean killed() {
		return ShadowProcess.wasKilled(Process.myPid());
	}

	@Test
	public void newPlayCreatesPlayerSavesAccountAndOpensGame() throws Exception {
		SgpWebviewActivity game = start(null);
		game.findViewById(R.id.sgpFirst2BtnFFT).performClick();
		String url = gameUrl(game);

		PlatformServer.Request create = server.requests("/api/create/").get(0);
		assertEquals("2", create.param("marketType"));
		// A first run sends create/ an empty termId.
		assertEquals("", create.param("termId"));
		assertTrue(create.param("warningDevice").matches("[01]")); // "1" on a host with su
		PlatformServer.Player p = server.players().get(0);
		// Both areas get the new id line and a row with empty Google and Facebook fields.
		String account = p.termId + "\n" + app.getPackageName() + "=" + p.authCode + "\t\t\n";
		assertEquals(account, SgpUtility.loadData(app, null, false));
		assertEquals(account, SgpUtility.loadData(app, null, true));
		assertEquals(p.invitationCode, app.getInvitationCode());
		assertEquals(APP_URL + query(p), url);
		// New play sends the adjnew event, carrying the auth code as its auth_code callback
		// parameter.
		assertTrue(adjustPackages(com.adjust.sdk.ActivityKind.EVENT).stream().anyMatch(
				e -> eventToken(e).equals("adjnew") && e.getParameters().get("callback_params").equals("{\"auth_code\":\"" + p.authCode + "\"}")));
		assertTrue(com.tapjoy.Tapjoy.isConnected());
	}

	@Test
	public void topOnMenuScreenContinuesWithStoredAccount() {
		PlatformServer.Player p = returningPlayer();
		SgpWebviewActivity game = start(null);
		assertNotNull(game.findViewById(R.id.sgpFirstBase));
		game.findViewById(R.id.sgpFirstBtnTop).performClick();

		assertEquals(APP_URL + query(p), gameUrl(game));
		PlatformServer.Request get = server.requests("/api/get/").get(0);
		assertEquals("TERM1", get.param("termId"));
		assertEquals("AUTH1", get.param("authCode"));
		// A stored account is fetched with get/, and nothing is created.
		assertTrue(server.requests("/api/create/").isEmpty());
	}

	@Test
	public void myPageOnMenuScreenOpensMyPage() {
		PlatformServer.Player p = returningPlayer();
		SgpWebviewActivity game = start(null);
		game.findViewById(R.id.sgpFirstBtnMypage).performClick();

		assertEquals(PlatformServer.GAME_URL + "mypage.html" + query(p), gameUrl(game));
		assertEquals("AUTH1", server.requests("/api/get/").get(0).param("authCode"));
	}

	@Test
	public void facebookStartOfUnknownUserWithoutAccountCreatesPlayer() throws Exception {
		LoginManager.getInstance().setStandInUserId("FB100");
		SgpWebviewActivity game = start(null);
		game.findViewById(R.id.sgpFirst2BtnFacebook).performClick();
		String url = gameUrl(game);

		// An unknown Facebook id is first looked up with get/, and only then is a player created
		// carrying it.
		assertEquals("FB100", server.requests("/api/get/").get(0).param("facebookId"));
		assertEquals("FB100", server.requests("/api/create/").get(0).param("facebookId"));
		PlatformServer.Player p = server.players().get(0);
		assertEquals("FB100", p.facebookId);
		assertEquals(p.authCode, app.getAuthCode());
		assertEquals("FB100", SgpUtility.loadTermInfo(app)[2]);
		assertEquals(APP_URL + query(p), url);
	}

	@Test
	public void facebookStartOfUnknownUserWithStoredAccountLinksIt() {
		LoginManager.getInstance().setStandInUserId("FB200");
		PlatformServer.Player p = returningPlayer();
		SgpWebviewActivity game = start(null);
		game.findViewById(R.id.sgpFirstBtnFacebook).performClick();
		String url = gameUrl(game);

		// With a stored account, the unknown Facebook id is linked to it through link/ instead of
		// creating a player, and the auth code stays AUTH1.
		PlatformServer.Request link = server.requests("/api/link/").get(0);
		assertEquals("AUTH1", link.param("authCode"));
		assertEquals("FB200", link.param("facebookId"));
		assertEquals("FB200", p.facebookId);
		assertTrue(server.requests("/api/create/").isEmpty());
		assertEquals("AUTH1", app.getAuthCode());
		assertEquals(APP_URL + query(p), url);
	}

	@Test
	public void facebookUserOfOtherDataAsksBeforeSwitching() {
		LoginManager.getInstance().setStandInUserId("FB300");
		returningPlayer();
		// A second player owning FB300 makes the login belong to data other than the stored AUTH1
		// account.
		PlatformServer.Player other = server.addPlayer("TERM2", "AUTH2");
		other.facebookId = "FB300";
		SgpWebviewActivity game = start(null);

		// No: logged out, the stored account stays.
		game.findViewById(R.id.sgpFirstBtnFacebook).performClick();
		AlertDialog confirm = waitForDialog(null);
		assertEquals(game.getString(R.string.SGP_MSG_CONFIRM_FACEBOOK), dialogMessage());
		click(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertNull(LoginManager.getInstance().getSignedInToken());
		assertNull(app.getFacebookUserId());
		assertEquals("AUTH1", app.getAuthCode());

		// Yes: the other data is saved and played.
		game.findViewById(R.id.sgpFirstBtnFacebook).performClick();
		clickPositive(waitForDialog(confirm));
		assertEquals(APP_URL + query(other), gameUrl(game));
		assertEquals("AUTH2", app.getAuthCode());
	}

	@Test
	public void facebookStartErrorLogsOutWithoutGoogleAccountScreen() {
		LoginManager.getInstance().setStandInUserId("FB400");
		server.setRefusal("/api/get/", 433);
		SgpWebviewActivity game = start(null);
		game.findViewById(R.id.sgpFirst2BtnFacebook).performClick();
		AlertDialog dialog = waitForDialog(null);
		assertEquals(game.getString(R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID), dialogMessage());
		// Facebook is already logged out while the dialog is up.
		assertNull(LoginManager.getInstance().getSignedInToken());
		clickPositive(dialog);
		// Unlike the same 433 reached from Top, OK here starts no OAuth activity, and the
		// no-account menu stays.
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertNotNull(game.findViewById(R.id.sgpFirst2Base));
	}

	@Test
	public void startErrorsShowTheirMessageAndReturnToMenu() {
		returningPlayer();
		SgpWebviewActivity game = start(null);
		// code -> message; 200 without an entry is the JSON error 424
		Object[][] cases = {
				{ 404, game.getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN) },
				{ 432, game.getString(R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT) },
				{ 434, game.getString(R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE) },
				{ 503, game.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:GS503" },
				{ 200, game.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:GS424" } };
		// 404, 432 and 434 have messages of their own. 503 and the JSON error share the generic
		// message with "CODE:GS" and the code appended. After OK, each case leaves the menu usable
		// for the next round, and none ends the process.
		AlertDialog dialog = null;
		for (Object[] c : cases) {
			server.setRefusal("/api/get/", (Integer) c[0]);
			game.findViewById(R.id.sgpFirstBtnTop).performClick();
			dialog = waitForDialog(dialog);
			assertEquals(c[1], dialogMessage());
			clickPositive(dialog);
			assertNotNull("back on the menu after " + c[0], game.findViewById(R.id.sgpFirstBase));
		}
		assertFalse(killed());
	}

	@Test
	public void startErrorsThatLeaveTheFlow() {
		returningPlayer();
		SgpWebviewActivity game = start(null);
		ShadowActivity shadow = shadowOf(game);

		// 433: the Google account screen
		server.setRefusal("/api/get/", 433);
		game.findViewById(R.id.sgpFirstBtnTop).performClick();
		AlertDialog dialog = waitForDialog(null);
		assertEquals(game.getString(R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID), dialogMessage());
		clickPositive(dialog);
		// OK opens SgpOauthActivity for a result with request code 2 instead of returning to the
		// menu.
		ShadowActivity.IntentForResult oauth = shadow.getNextStartedActivityForResult();
		assertEquals(SgpOauthActivity.class.getName(), oauth.intent.getComponent().getClassName());
		assertEquals(2, oauth.requestCode);

		// 499: the update dialog opens the store and exits
		game = start(null);
		// The previous activity has handed off to the OAuth screen, so this round runs on a fresh
		// one.
		server.setRefusal("/api/get/", 499);
		game.findViewById(R.id.sgpFirstBtnTop).performClick();
		dialog = waitForDialog(dialog);
		assertEquals(game.getString(R.string.SGP_MSG_INFO_USE_NEW_VERSION), dialogMessage());
		clickPositive(dialog);
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
				shadowOf(game).getNextStartedActivity().getDataString());
		assertTrue(killed());
		// Resets the kill record so it does not carry over into the next round.
		ShadowProcess.clearKilledProcesses();

		// 555: the game all the same
		game = start(null);
		server.setRefusal("/api/get/", 555);
		game.findViewById(R.id.sgpFirstBtnTop).performClick();
		// 555 is not treated as a failure: the game page still loads.
		assertTrue(gameUrl(game).startsWith(APP_URL));
	}

	@Test
	public void playLimitFromServerStatusExits() {
		// A player status of 2 on the server makes Top end in the play-limit dialog before any
		// WebView is made.
		returningPlayer().status = 2;
		SgpWebviewActivity game = start(null);
		game.findViewById(R.id.sgpFirstBtnTop).performClick();
		AlertDialog dialog = waitForDialog(null);
		assertEquals(game.getString(R.string.SGP_MSG_ERR_LIMIT_PLAY), dialogMessage());
		assertNull(game.findViewById(R.id.sgpWebView));
		clickPositive(dialog);
		assertTrue(killed());
	}

	@Test
	public void unreachableServerOffersRetryThenNetworkErrorExits() throws Exception {
		returningPlayer();
		SgpWebviewActivity game = start(null);
		// Stopping the server makes get/ unreachable instead of answering with an error code.
		server.stop();
		try {
			game.findViewById(R.id.sgpFirstBtnTop).performClick();
			AlertDialog retry = waitForDialog(null);
			assertEquals(game.getString(R.string.SGP_MSG_ERR_NETWORK), dialogMessage());
			// OK retries; the retry fails again and raises a second dialog.
			clickPositive(retry);
			AlertDialog again = waitForDialog(retry);
			// Giving up turns the failure into the network error with CODE:GS000, whose OK kills
			// the process.
			click(again, DialogInterface.BUTTON_NEGATIVE);
			AlertDialog error = waitForDialog(again);
			assertEquals(game.getString(R.string.SGP_MSG_ERR_NETWORK) + "\nCODE:GS000", dialogMessage());
			clickPositive(error);
			assertTrue(killed());
		} finally {
			// Restarted even when an assertion fails, so the server is running again for later
			// tests.
			server.start();
		}
	}

	@Test
	public void unusableStorageShowsCode97AndExits() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		try {
			// The dialog is already up when start() returns, with no click needed.
			SgpWebviewActivity game = start(null);
			assertEquals(game.getString(R.string.SGP_MSG_ERR_EXTERNAL_STORAGE), dialogMessage());
			clickPositive(latestDialog());
			assertTrue(killed());
		} finally {
			// Mounted again in finally so other tests see usable storage.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		}
	}

	@Test
	public void noNetworkAtStartOffersRetryOrCancel() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the app asks before any click.
		shadowOf(cm).setActiveNetworkInfo(null);
		SgpWebviewActivity game = start(null);
		AlertDialog first = latestDialog();
		assertEquals(game.getString(R.string.SGP_MSG_ERR_NETWORK), dialogMessage());
		clickPositive(first);
		AlertDialog second = waitForDialog(first);
		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network back, retry gets past the check and, with no stored account, shows the
		// no-account menu.
		clickPositive(second);
		assertNotNull(game.findViewById(R.id.sgpFirst2Base));
		assertFalse(killed());

		shadowOf(cm).setActiveNetworkInfo(null);
		start(null);
		// Cancel on the same no-network dialog ends the process instead.
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(killed());
	}

	@Test
	public void startUrlExtraIsKeptOnlyForTheAppHost() {
		PlatformServer.Player p = returningPlayer();
		// A url extra for another host is dropped: the menu shows and no start URL is kept.
		SgpWebviewActivity menu = start(new Intent().putExtra("url", "http://example.com/game/index.html"));
		assertNotNull(menu.findViewById(R.id.sgpFirstBase));
		assertNull(app.getStartUrl());

		// the app's host (any case) and a "from": played at once with the stored account
		String event = "HTTP://127.0.0.1:18765/game/index.html?event=1";
		SgpWebviewActivity game = start(new Intent().putExtra("url", event).putExtra("from", "push"));
		// The event URL is loaded exactly as given, without the termId/authCode query, while get/
		// still uses the stored account.
		assertEquals(event, gameUrl(game));
		assertEquals(p.authCode, server.requests("/api/get/").get(0).param("authCode"));
	}
}
