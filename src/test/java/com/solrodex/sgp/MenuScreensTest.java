/*
 * Drives the game screen's options menu and the screens it opens, on Robolectric's Android. Each
 * test seeds a user, either on the device through the app or on the loopback platform server as
 * well. It then builds activities, clicks menu items, dialog buttons or keys, and checks dialogs,
 * toasts, the clipboard, started intents, stored files and whether the process was killed.
 * startGame and optionsMenu give every check a newly created game screen, so menu state always
 * reflects what is stored at that moment. Where an answer from the server is needed, waitFor runs
 * the main looper until the asynchronous result has landed.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrodex.sgp.activity.SgpHistoryActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import stub.PlatformServer;

/**
 * The options menu (About, Exit, Init, History), the purchase history screen, the
 * opening movie, and the back key.
 */
public class MenuScreensTest extends SgpTestBase {

	/** A returning user as the device keeps it: term id and auth row in both storage areas. */
	private void storeUser(String termId, String authCode, String googleId) {
		// Unlike storePlayer in the base class, nothing is added to the server, so only code that
		// reads device storage sees this user.
		app.setTermId(termId);
		app.saveAuth(authCode, googleId, null);
	}

	/**
	 * setup() runs create, start and resume, so views and menu handling exist before any click.
	 */
	private SgpWebviewActivity startGame() {
		return Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
	}

	private static Menu optionsMenu(Activity activity) {
		// The menu is opened first so the activity builds and prepares it, and item visibility
		// reflects the currently stored user.
		activity.openOptionsMenu();
		return shadowOf(activity).getOptionsMenu();
	}

	@Test
	public void aboutShowsVersionInvitationCodeWithCopyAndLinkedAccount() {
		// The code and the linked account are stored before the activity starts, so the about
		// dialog finds them when it opens.
		storeUser("TERM1", "AUTH1", "player@example.com");
		app.setInvitationCode("INV12345");
		SgpWebviewActivity game = startGame();

		shadowOf(game).clickMenuItem(R.id.sgpMenuItemAbout);
		AlertDialog about = latestDialog();
		// The version line joins the package's versionName and versionCode; note the two spaces
		// before the build part.
		assertEquals("Version 1.0  (build 1)", ((TextView) about.findViewById(R.id.sgpVersionBuild)).getText().toString());
		assertEquals("INV12345", ((TextView) about.findViewById(R.id.sgpVersionInvite)).getText().toString());
		assertEquals("player@example.com", ((TextView) about.findViewById(R.id.sgpVersionLinked)).getText().toString());

		// Copy puts the invitation code on the system clipboard as the first item and confirms
		// with a toast.
		about.findViewById(R.id.sgpVersionCopyButton).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("INV12345", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(app.getString(R.string.SGP_MSG_INFO_COPIED_CLIPBOARD), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutHidesEmptyInvitationAndLinkedRows() {
		// Nothing is stored here, so both the value views and their labels must be GONE, not just
		// empty.
		SgpWebviewActivity game = startGame();

		shadowOf(game).clickMenuItem(R.id.sgpMenuItemAbout);
		AlertDialog about = latestDialog();
		assertEquals(View.GONE, about.findViewById(R.id.sgpVersionLabelInvite).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.sgpVersionInvitBase).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.sgpVersionLabelLinked).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.sgpVersionLinked).getVisibility());
	}

	@Test
	public void exitAsksThenEndsTheProcess() {
		SgpWebviewActivity game = startGame();

		shadowOf(game).clickMenuItem(R.id.sgpMenuItemExit);
		assertEquals(app.getString(R.string.SGP_MSG_CONFIRM_EXIT), dialogMessage());
		// Cancelling leaves the process alive; the prompt is then reopened from the menu because
		// the first dialog was dismissed.
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		shadowOf(game).clickMenuItem(R.id.sgpMenuItemExit);
		clickPositive(latestDialog());
		// ShadowProcess only records the kill, so the test JVM keeps running.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void initDeletesStoredDataOfBothAreasThenExits() throws Exception {
		storePlayer();
		String code = server.player("AUTH1").invitationCode;
		SgpWebviewActivity game = startGame();
		// Top reaches the server, which gives the player an invitation code; waiting until it is
		// stored guarantees Init has real data to delete.
		game.findViewById(R.id.sgpFirstBtnTop).performClick();
		waitFor(() -> code.equals(app.getInvitationCode()));

		// The Init item has the numeric id 1 rather than an R.id resource.
		shadowOf(game).clickMenuItem(1);
		assertEquals(app.getString(R.string.SGP_MSG_CONFIRM_INIT), dialogMessage());
		clickPositive(latestDialog());

		// Internal (false) and external (true) storage are checked separately, because Init must
		// clear each area.
		assertNull(SgpUtility.loadData(app, null, false));
		assertNull(SgpUtility.loadData(app, null, true));
		// nothing the app keeps in either area holds the old player's invitation code
		for (boolean external : new boolean[] { false, true }) {
			// External data lives in the .solrodex folder at the external storage root, internal
			// data in the app's files dir; every file left in either is read back.
			File dir = external ? new File(Environment.getExternalStorageDirectory(), ".solrodex") : app.getFilesDir();
			for (String name : dir.list()) {
				assertFalse(name, String.valueOf(SgpUtility.loadData(app, name, external)).contains(code));
			}
		}
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void historyFromMenuShowsPurchasesAndGameReloadsOnReturn() throws Exception {
		// The receipt is put on the server only after the game is open, so the history screen must
		// fetch it itself.
		SgpWebviewActivity game = openGame();
		putReceipt("AUTH1", "GPA.0001", "coin100");
		WebView webView = game.findViewById(R.id.sgpWebView);

		shadowOf(game).clickMenuItem(R.id.sgpMenuItemHistory);
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(SgpHistoryActivity.class.getName(), started.intent.getComponent().getClassName());
		// Request code 5 is the one SgpUtility.startHistory uses, as PublicHelpersTest also
		// checks.
		assertEquals(5, started.requestCode);

		// The history screen is built from the captured intent, as the system would start it.
		SgpHistoryActivity history = Robolectric.buildActivity(SgpHistoryActivity.class, started.intent).setup().get();
		ListView list = history.findViewById(R.id.sgpHistoryListView);
		waitFor(() -> list.getAdapter() != null);
		// The server holds one purchase for AUTH1, so exactly one row is expected once the adapter
		// is set.
		assertEquals(1, list.getAdapter().getCount());
		String row = String.valueOf(list.getAdapter().getItem(0));
		assertTrue(row, row.contains("coin100") && row.contains("120"));

		// Close finishes the history with a result code, which is later handed back to the game.
		history.findViewById(R.id.sgpHistoryButtonClose).performClick();
		assertTrue(history.isFinishing());
		// The URL and the header map are captured before the result arrives, so the reload can be
		// told from the earlier load by map identity even though the URL is the same.
		String url = shadowOf(webView).getLastLoadedUrl();
		Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
		// receiveResult calls the game's onActivityResult with the history's result code and no
		// data intent.
		shadowOf(game).receiveResult(started.intent, shadowOf(history).getResultCode(), null);
		// A new load of the same page (each load records its own header map).
		waitFor(() -> shadowOf(webView).getLastAdditionalHttpHeaders() != headers);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void movieFromSplashGoesToGameAndFromMovieButtonReturnsOk() {
		// This intent has no resultCode extra, as when the splash starts the movie.
		Intent fromSplash = new Intent(app, SgpMovieActivity.class);
		SgpMovieActivity movie = Robolectric.buildActivity(SgpMovieActivity.class, fromSplash).setup().get();
		VideoView video = movie.findViewById(R.id.sgpMovieView);
		// The video is the raw resource named opening.
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/raw/opening"));
		// Robolectric plays no video, so completion is fired by calling the listener directly;
		// without a resultCode extra the movie starts the game screen and finishes.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(SgpWebviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(movie.isFinishing());

		// The same game screen's movie button starts the movie again.
		SgpWebviewActivity game = startGame();
		game.findViewById(R.id.sgpFirst2BtnMovie).performClick();
		Intent fromButton = shadowOf(game).getNextStartedActivity();
		assertEquals(SgpMovieActivity.class.getName(), fromButton.getComponent().getClassName());
		movie = Robolectric.buildActivity(SgpMovieActivity.class, fromButton).setup().get();
		video = movie.findViewById(R.id.sgpMovieView);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// Started from the game, completion sets RESULT_OK and finishes instead of starting
		// anything.
		assertEquals(Activity.RESULT_OK, shadowOf(movie).getResultCode());
		assertTrue(movie.isFinishing());
		// Null means the game screen was not started a second time.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void historyItemShowsOnlyOnGameScreenWithStoredUser() {
		// With no stored user, History is hidden, while the item with id 1 is always present.
		Menu menu = optionsMenu(startGame());
		assertFalse(menu.findItem(R.id.sgpMenuItemHistory).isVisible());
		assertNotNull(menu.findItem(1));

		// A term id and auth code without a linked account are enough to show History.
		storeUser("TERM1", "AUTH1", null);
		menu = optionsMenu(startGame());
		assertTrue(menu.findItem(R.id.sgpMenuItemHistory).isVisible());

		// The movie screen's menu carries the History item too, yet keeps it hidden although a
		// user is still stored.
		menu = optionsMenu(Robolectric.buildActivity(SgpMovieActivity.class).setup().get());
		assertFalse(menu.findItem(R.id.sgpMenuItemHistory).isVisible());

		// the SGP screens (shop, history, account) add no items
		SgpHistoryActivity history = Robolectric.buildActivity(SgpHistoryActivity.class).setup().get();
		// A RoboMenu is built by hand and onCreateOptionsMenu called directly, so the count holds
		// only what the history screen itself adds.
		menu = new RoboMenu(history);
		history.onCreateOptionsMenu(menu);
		assertEquals(0, menu.size());
	}

	@Test
	public void backKeyReturnsResultClosesSgpScreenOrAsksToExit() {
		// The resultCode extra marks the movie as started for a result; back then returns
		// RESULT_OK and finishes.
		Intent forResult = new Intent(app, SgpMovieActivity.class).putExtra("resultCode", 1);
		Activity movie = Robolectric.buildActivity(SgpMovieActivity.class, forResult).setup().get();
		pressBack(movie);
		assertEquals(Activity.RESULT_OK, shadowOf(movie).getResultCode());
		assertTrue(movie.isFinishing());

		// The history screen likewise closes on back with RESULT_OK.
		Activity history = Robolectric.buildActivity(SgpHistoryActivity.class).setup().get();
		pressBack(history);
		assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
		assertTrue(history.isFinishing());

		Activity game = startGame();
		// The dialog showing before back is kept, so one already on screen cannot pass for the
		// exit prompt.
		AlertDialog before = latestDialog();
		pressBack(game);
		assertNotSame(before, latestDialog());
		assertEquals(app.getString(R.string.SGP_MSG_CONFIRM_EXIT), dialogMessage());
		// Back only asks; the game stays open until the prompt is answered.
		assertFalse(game.isFinishing());
	}

	private static void pressBack(Activity activity) {
		// A down then an up event are sent, as a real key press, because the framework's back
		// handling acts on the up after a tracked down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** A purchase the platform already holds, sent as the app's receipt sender sends it. */
	private static void putReceipt(String authCode, String orderId, String productId) throws Exception {
		// The body is the auth code plus signatureItems with orderId and productId, posted as JSON
		// to the server's put endpoint.
		JSONObject body = new JSONObject().put("authCode", authCode)
				.put("signatureItems", new JSONObject().put("orderId", orderId).put("productId", productId));
		HttpURLConnection con = (HttpURLConnection) new URL(PlatformServer.API_URL + "put").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response code sends the request; 201 means the server stored the purchase.
		assertEquals(201, con.getResponseCode());
		con.disconnect();
	}
}
