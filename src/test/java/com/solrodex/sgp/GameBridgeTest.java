/*
 * Drives the game page's bridge by handing alert() and confirm() texts to the WebChromeClient that
 * SgpWebView installed, as the page's script would. Each test then checks what the command left
 * behind: a started screen and its request code, analytics events, media players, the clipboard, a
 * dialog or a layout change. open() must run first; it points the game and webView fields at a
 * freshly opened game screen. alert() and confirm() always read the client from the current
 * webView, so a second open() sends every later command to the new screen. Texts that are not
 * commands fall through to the app's own dialogs.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpOauthActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.web.SgpWebView;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import stub.PlatformServer;

/**
 * The page's alert()/confirm() texts reach the app (GameBridge and SgpWebView's
 * WebChromeClient). The test calls the client as the phone's WebView does for the page.
 */
public class GameBridgeTest extends SgpTestBase {

	/**
	 * Set by open(); every helper below reads these fields, so open() must run before any of them.
	 */
	private SgpWebviewActivity game;
	private SgpWebView webView;

	private void open() {
		game = openGame();
		webView = game.findViewById(R.id.sgpWebView);
	}

	private WebChromeClient page() {
		// Read anew on each call rather than cached, so after a second open() the commands reach
		// the new screen's client.
		return shadowOf(webView).getWebChromeClient();
	}

	/** The page's alert(message); returns whether the alert was answered. */
	private boolean alert(String message) {
		// The receiver lambda is empty, so the app's answer is read only through getResult(),
		// which turns true once the app calls confirm() on it.
		JsResult result = new JsResult(r -> { });
		// The handler must return true, meaning the app took the dialog over instead of letting
		// the WebView show its own.
		assertTrue(page().onJsAlert(webView, PlatformServer.GAME_URL, message, result));
		return result.getResult();
	}

	/**
	 * Unlike alert(), this returns the JsResult itself, so a test can answer a native dialog first
	 * and read the result afterwards.
	 */
	private JsResult confirm(String message) {
		JsResult result = new JsResult(r -> { });
		assertTrue(page().onJsConfirm(webView, PlatformServer.GAME_URL, message, result));
		return result;
	}

	private void assertStarted(Class<?> screen, int requestCode) {
		// Takes the oldest started-for-result activity not yet read, so the checks must follow the
		// order in which the commands were sent.
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
	}

	@Test
	public void commandsOpenTheirScreens() {
		open();

		// Request codes checked here are billing 1, account registration 4 and account change 3;
		// for the movie screen only the "movie" extra is checked, which holds the text after the
		// colon.
		assertTrue(alert("start_billing"));
		assertStarted(SgpBillingActivity.class, 1);
		alert("regist_account");
		assertStarted(SgpOauthActivity.class, 4);
		alert("change_account");
		assertStarted(SgpOauthActivity.class, 3);
		alert("play_movie:opening");
		ShadowActivity.IntentForResult movie = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(SgpMovieActivity.class.getName(), movie.intent.getComponent().getClassName());
		assertEquals("opening", movie.intent.getStringExtra("movie"));
	}

	@Test
	public void offerWallAndTutorialClearReachAnalytics() {
		open();

		alert("view_offer_wall");
		// Exactly one offer-wall show per view_offer_wall alert.
		assertEquals(1, Tapjoy.showCount);
		alert("tutorial_clear");
		// Events sent during start-up are also in the list, so the OR passes as long as any EVENT
		// package carries the ADJUST_TUTORIAL_CLEAR token from the config.
		boolean sent = false;
		for (ActivityPackage event : adjustPackages(ActivityKind.EVENT)) {
			sent |= eventToken(event).equals(app.getConfig().getValue("ADJUST_TUTORIAL_CLEAR"));
		}
		assertTrue(sent);
	}

	@Test
	public void soundSettingLastsAndBgmLoops() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Registered before open() so that players created while the screen opens are captured
		// too; the newest entry is taken as the BGM player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		open();
		// the phone can play the app's raw resource
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game, Uri.parse("android.resource://" + game.getPackageName() + "/raw/opening")),
				new ShadowMediaPlayer.MediaInfo(60000, 0));

		// On a fresh install get_sound answers true, meaning sound is on.
		assertTrue(confirm("get_sound").getResult());
		alert("play_bgm:opening.mp4");
		MediaPlayer bgm = players.get(players.size() - 1);
		assertTrue(bgm.isPlaying());
		assertTrue(bgm.isLooping());

		alert("sound_off");
		// sound_off releases the player rather than pausing it, so its shadow state is END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm).getState());
		assertFalse(confirm("get_sound").getResult());

		// a new game screen still has the sound off and plays nothing until it is turned on
		open();
		assertFalse(confirm("get_sound").getResult());
		// Counting the players before play_bgm shows that the muted screen creates no player at
		// all, not one left paused.
		int created = players.size();
		alert("play_bgm:opening.mp4");
		assertEquals(created, players.size());
		// sound_on by itself starts the BGM requested while muted, as the newest player is
		// playing.
		alert("sound_on");
		assertTrue(players.get(players.size() - 1).isPlaying());
		assertTrue(confirm("get_sound").getResult());
	}

	@Test
	public void toClipboardCopiesTheText() {
		open();

		// The text after "to_clipboard:" becomes the clip's first item unchanged.
		alert("to_clipboard:INVITE-42");
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void otherTextsShowNativeDialogsAndScreenCommandsMove() {
		open();

		// any other text: the app's own dialog
		assertTrue(alert("Welcome back!"));
		// A plain alert is answered true as soon as its dialog shows; the confirm stays open until
		// a button is pressed.
		assertEquals("Welcome back!", dialogMessage());
		JsResult answer = confirm("Leave the battle?");
		assertEquals("Leave the battle?", dialogMessage());
		// The negative button answers the page's confirm with false.
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(answer.getResult());

		// clear_history: the web view's own back list is emptied
		alert("clear_history");
		assertTrue(shadowOf(webView).wasClearHistoryCalled());

		// SGP:goToTop swaps the page for the first screen, whose sgpFirstBase view then exists.
		alert("SGP:goToTop");
		assertNotNull(game.findViewById(R.id.sgpFirstBase));

		// restart: the stored account is dropped and the start-up flow shows the new-player screen,
		// offline only once the player retries with the network back
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the app see no connection when restart runs.
		shadowOf(cm).setActiveNetworkInfo(null);
		alert("restart");
		assertEquals(game.getString(R.string.SGP_MSG_ERR_NETWORK), dialogMessage());
		assertNull(game.findViewById(R.id.sgpFirst2Base));
		shadowOf(cm).setActiveNetworkInfo(online);
		// With the network restored, the positive button retries the start-up, which now shows
		// sgpFirst2Base and leaves the stored auth code empty.
		clickPositive(latestDialog());
		assertNotNull(game.findViewById(R.id.sgpFirst2Base));
		assertEquals("", app.getAuthCode());
	}
}
