/*
 * Runs the Google account screen from a running game screen. Each test puts a device account and
 * its token into the AccountManager shadow and tells the server which Google id a token belongs
 * to. It then starts SgpOauthActivity from the intent the game screen asked for, taps a row,
 * confirms, and hands the result back through returnResult. Request code 4 links the chosen
 * account to the current player; code 3 switches to the player already linked to it. Network steps
 * are awaited with waitFor, and the checks read both the server's recorded requests and the app's
 * stored state.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.solrodex.sgp.activity.SgpOauthActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stub.PlatformServer;

/**
 * The Google account screen, from a running game screen through the device's account,
 * Google's tokeninfo (stand-in over TLS) and the link back to the game screen.
 */
public class GoogleAccountTest extends SgpTestBase {

	/**
	 * The token type the screen asks AccountManager for; a token must be stored under exactly this
	 * type to be found.
	 */
	private static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	/** The host puts a Google account on the device, with the token its authenticator hands out. */
	private Account addGoogleAccount(String name, String token) {
		Account account = new Account(name, "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		// The token is set directly on the account, so peekAuthToken and the screen's request see
		// it without any authenticator.
		AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, token);
		return account;
	}

	/** A returning player (stored on the device and known to the server) on the game screen. */
	private SgpWebviewActivity startGame(String termId, String authCode) {
		// The player is known to both the server and the app's store, so the game screen opens as
		// a returning player.
		server.addPlayer(termId, authCode);
		app.setTermId(termId);
		app.saveAuth(authCode, null, null);
		// setup() runs the activity through resume, so the game screen is showing when it is
		// returned.
		return Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
	}

	/** The account screen the game screen asked for, started and its account list read. */
	private SgpOauthActivity openAccountScreen(SgpWebviewActivity game, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(SgpOauthActivity.class.getName(), started.intent.getComponent().getClassName());
		SgpOauthActivity screen = Robolectric.buildActivity(SgpOauthActivity.class, started.intent).setup().get();
		// The account list loads in the background, and with no account a dialog appears instead,
		// so either one ends the wait.
		waitFor(() -> accountList(screen).getAdapter() != null || latestDialog() != null);
		return screen;
	}

	private static ListView accountList(Activity screen) {
		return screen.findViewById(R.id.sgpOauthListView);
	}

	/** Taps the select button on the account's row. */
	private static void tapSelect(SgpOauthActivity screen, int position) {
		ListView list = accountList(screen);
		// Builds the row view through the adapter and clicks its button; idleFor(0) then runs what
		// the click posted.
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(R.id.sgpOauthBtn).performClick();
		idleFor(0);
	}

	/** Hands the account screen's result back to the game screen. */
	private static void returnResult(SgpWebviewActivity game, SgpOauthActivity screen, int requestCode) {
		assertTrue(screen.isFinishing());
		// Passes the account screen's own result code and intent to the game screen's
		// onActivityResult, as the system would.
		shadowOf(game).callOnActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void linkingTheChosenAccountShowsLinkedOnGameScreen() {
		addGoogleAccount("a@example.com", "tok-a");
		server.addGoogleToken("tok-a", "a@example.com");
		SgpWebviewActivity game = startGame("TERM1", "AUTH1");

		// Starts the account screen with request code 4, which openAccountScreen checks.
		SgpUtility.startOauthWithCode4(game);
		SgpOauthActivity screen = openAccountScreen(game, 4);
		tapSelect(screen, 0);
		// The confirmation names the chosen account before any request is made.
		assertTrue(dialogMessage().contains("a@example.com"));
		clickPositive(latestDialog());
		waitFor(screen::isFinishing);

		// One tokeninfo check comes first; the link request then carries the player's termId, the
		// server stores the Google id on AUTH1 and the app keeps it as the linked account.
		assertEquals(1, server.requests("/oauth2/v1/tokeninfo").size());
		PlatformServer.Request link = server.requests("/oauth/link/").get(0);
		assertEquals("TERM1", link.param("termId"));
		assertEquals("a@example.com", server.player("AUTH1").googleId);
		assertEquals("a@example.com", app.getLinkedAccount());
		// 201 is the result code the screen sets after a successful link.
		assertEquals(201, shadowOf(screen).getResultCode());

		returnResult(game, screen, 4);
		assertEquals(game.getString(R.string.SGP_MSG_INFO_ACCOUNT_LINKED), dialogMessage());
	}

	@Test
	public void switchingToTheChosenAccountPlaysItsData() {
		addGoogleAccount("b@example.com", "tok-b");
		server.addGoogleToken("tok-b", "b@example.com");
		server.addPlayer("TERM2", "AUTH2").googleId = "b@example.com";
		SgpWebviewActivity game = startGame("TERM1", "AUTH1");
		// Leaves the first screen for the game page and keeps that view, so the switch can be
		// detected when the page view is replaced.
		game.findViewById(R.id.sgpFirstBtnTop).performClick();
		waitFor(() -> game.findViewById(R.id.sgpWebView) != null);
		View page = game.findViewById(R.id.sgpWebView);

		SgpUtility.startOauthWithCode3(game);
		SgpOauthActivity screen = openAccountScreen(game, 3);
		tapSelect(screen, 0);
		clickPositive(latestDialog());
		waitFor(screen::isFinishing);
		returnResult(game, screen, 3);
		// The switch is complete once a new sgpWebView stands in place of the old one.
		waitFor(() -> game.findViewById(R.id.sgpWebView) != page);

		// The last /api/get/ request looks the player up by googleId with no authCode; the app
		// then stores TERM2 and AUTH2 and loads the page with them.
		PlatformServer.Request get = server.requests("/api/get/").get(server.requests("/api/get/").size() - 1);
		assertEquals("b@example.com", get.param("googleId"));
		assertNull(get.param("authCode"));
		assertEquals("TERM2", app.getTermId());
		assertEquals("AUTH2", app.getAuthCode());
		assertEquals("b@example.com", app.getLinkedAccount());
		assertTrue(shadowOf((WebView) game.findViewById(R.id.sgpWebView)).getLastLoadedUrl().endsWith("?termId=TERM2&authCode=AUTH2"));
	}

	@Test
	public void staleTokenIsDroppedAndAskedForAgain() {
		Account account = addGoogleAccount("a@example.com", "stale");
		SgpWebviewActivity game = startGame("TERM1", "AUTH1");
		SgpUtility.startOauthWithCode4(game);
		SgpOauthActivity screen = openAccountScreen(game, 4);
		tapSelect(screen, 0);
		clickPositive(latestDialog());

		// tokeninfo refuses it: the token is invalidated and asked for again, which the device's
		// account manager now has none for
		waitFor(() -> screen.getString(R.string.SGP_MSG_ERR_GOOGLEID).equals(dialogMessage()));
		assertEquals(1, server.requests("/oauth2/v1/tokeninfo").size());
		// The token goes to tokeninfo in the request body as access_token.
		assertEquals("access_token=stale", server.requests("/oauth2/v1/tokeninfo").get(0).body);
		// A null peek shows that the app invalidated the refused token.
		assertNull(AccountManager.get(app).peekAuthToken(account, TOKEN_TYPE));
		assertEquals(0, server.requests("/oauth/link/").size());

		// the failed choice leaves the row tappable at once; a fresh token links
		AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, "fresh");
		server.addGoogleToken("fresh", "a@example.com");
		tapSelect(screen, 0);
		clickPositive(latestDialog());
		waitFor(screen::isFinishing);
		assertEquals("a@example.com", server.player("AUTH1").googleId);
	}

	@Test
	public void linkRefusalsShowTheirMessages() throws Exception {
		addGoogleAccount("a@example.com", "tok-a");
		server.addGoogleToken("tok-a", "a@example.com");
		SgpWebviewActivity game = startGame("TERM1", "AUTH1");
		SgpUtility.startOauthWithCode4(game);
		SgpOauthActivity screen = openAccountScreen(game, 4);

		// Each refusal status pairs with the text at the same index; only 500 adds a code line,
		// OA500.
		int[] codes = { 432, 433, 434, 404, 500 };
		int[] texts = { R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT, R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID,
				R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE, R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN, R.string.SGP_MSG_ERR_OTHER };
		String[] suffixes = { "", "", "", "", "\nCODE:OA500" };
		for (int i = 0; i < codes.length; i++) {
			server.setRefusal("/oauth/link/", codes[i]);
			assertEquals(screen.getString(texts[i]) + suffixes[i], linkAndReadError(screen));
		}
		server.stop(); // no network: tokeninfo gets no answer
		try {
			// With the server stopped the error is the network text plus CODE:OA000; the finally
			// block restarts the server whether or not the assertion holds.
			assertEquals(screen.getString(R.string.SGP_MSG_ERR_NETWORK) + "\nCODE:OA000", linkAndReadError(screen));
		} finally {
			server.start();
		}
		// After every failure the screen stays open and no account is stored.
		assertFalse(screen.isFinishing());
		assertEquals("", app.getLinkedAccount());
	}

	/** Chooses the first account again and returns the error the screen shows. */
	private static String linkAndReadError(SgpOauthActivity screen) {
		tapSelect(screen, 0);
		AlertDialog confirm = latestDialog();
		clickPositive(confirm);
		// Waits for the dialog that follows the confirmation; by then the progress view must be
		// hidden again.
		waitForDialog(confirm);
		assertEquals(View.GONE, screen.findViewById(R.id.sgpOauthProgress).getVisibility());
		String message = dialogMessage();
		// Dismissing the error leaves the row ready for the next round's tap.
		clickPositive(latestDialog());
		return message;
	}

	@Test
	public void tapsWithin30sAreIgnoredUntilTheChoiceIsCancelled() {
		addGoogleAccount("a@example.com", "tok-a");
		SgpWebviewActivity game = startGame("TERM1", "AUTH1");
		SgpUtility.startOauthWithCode4(game);
		SgpOauthActivity screen = openAccountScreen(game, 4);

		tapSelect(screen, 0);
		AlertDialog confirm = latestDialog();
		// A second tap while the first choice is pending shows no new dialog.
		tapSelect(screen, 0);
		assertEquals(confirm, latestDialog());

		// Cancelling frees the row, so the next tap shows a new confirmation; no tokeninfo request
		// is made at any point.
		click(confirm, DialogInterface.BUTTON_NEGATIVE);
		tapSelect(screen, 0);
		assertTrue(latestDialog() != confirm && latestDialog().isShowing());
		assertEquals(0, server.requests("/oauth2/v1/tokeninfo").size());
	}

	@Test
	public void screenClosesWithoutAnIdWhenNoAccountOrCancelled() {
		SgpWebviewActivity game = startGame("TERM1", "AUTH1");
		SgpUtility.startOauthWithCode4(game);
		SgpOauthActivity screen = openAccountScreen(game, 4);
		// With no account the screen shows ACCOUNT_NONE and, once that is dismissed, finishes with
		// RESULT_OK.
		assertEquals(screen.getString(R.string.SGP_MSG_ERR_ACCOUNT_NONE), dialogMessage());
		clickPositive(latestDialog());
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		addGoogleAccount("a@example.com", "tok-a");
		SgpUtility.startOauthWithCode3(game);
		screen = openAccountScreen(game, 3);
		// The cancel button finishes the screen with RESULT_CANCELED and no result intent.
		screen.findViewById(R.id.sgpOauthButtonCancel).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertNull(shadowOf(screen).getResultIntent());
	}
}
