/*
 * Exercises SgpWebView's WebViewClient on the game screen by calling onPageStarted,
 * onPageFinished, shouldOverrideUrlLoading and onReceivedError directly. After each call a test
 * reads the navigation bar, the progress view, the window flags, the dialogs and the shadow's
 * record of loaded URLs. open() fills the game, webView and client fields and must run first;
 * visit() plays a whole load as started-then-finished. Receipts, status checks and image saves
 * finish on background work, so those tests poll with waitFor and idleFor before asserting.
 * PlatformServer answers the pages, receipts and status requests.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.web.SgpWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stub.BillingService;
import stub.PlatformServer;

/**
 * The game WebView (SgpWebView) on the game screen. The page's events come as the phone's
 * WebView would deliver them: the test calls the view's WebViewClient.
 */
public class GameWebViewTest extends SgpTestBase {

	private static final String GAME = PlatformServer.GAME_URL;

	private SgpWebviewActivity game;
	private SgpWebView webView;
	/**
	 * The client SgpWebView registered on itself; the tests call it just as the WebView would.
	 */
	private WebViewClient client;

	private void open() {
		game = openGame();
		webView = game.findViewById(R.id.sgpWebView);
		client = shadowOf(webView).getWebViewClient();
	}

	private void visit(String url) {
		// Both events are sent because the app changes the progress view, the bar and the screen
		// flag across the pair.
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
	}

	private View bar() {
		return game.findViewById(R.id.sgpWebviewNavigationbarF);
	}

	private View button(int index) {
		// Indices used by the tests: 0 is back, 1 loads the game's index.html, 3 is also checked;
		// the bar holds four buttons.
		return ((ViewGroup) game.findViewById(R.id.navibutton_layout)).getChildAt(index);
	}

	private String lastLoaded() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	private void assertLoadedWithUserAgent(String url) {
		// Every load the app makes must carry the user agent as an extra header, so both the URL
		// and the header are compared.
		assertEquals(url, lastLoaded());
		assertEquals(SgpUtility.getUserAgent(app), shadowOf(webView).getLastAdditionalHttpHeaders().get("User-Agent"));
	}

	private String text(int id) {
		return game.getString(id);
	}

	@Test
	public void gamePageLoadsWithUserAgentHeader() {
		// Set before open() so the app builds its user agent from this default: "TestPhone/1.0"
		// becomes "TestPhone/1.0 Build:1".
		ShadowWebSettings.setDefaultUserAgent("TestPhone/1.0");
		open();

		// The first load carries the stored termId and authCode, here TERM1 and AUTH1, in the
		// query.
		assertEquals(GAME + "index.html?termId=TERM1&authCode=AUTH1", lastLoaded());
		Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
		assertEquals("TestPhone/1.0 Build:1", headers.get("User-Agent"));
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
	}

	@Test
	public void navigationBarFollowsHiddenAndDisabledUrls() {
		open();
		// Read once and checked after every visit, since the app changes bottomMargin on this same
		// object.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();

		// an ordinary page: the bar shows, the page leaves room for it, back waits for the page
		visit(GAME + "mypage.html?mode=fullscreen");
		assertEquals(View.VISIBLE, bar().getVisibility());
		// A bottom margin above zero keeps the page clear of the bar; back stays off until the
		// page sends enable_backbutton.
		assertTrue(lp.bottomMargin > 0);
		assertFalse(button(0).isEnabled());
		assertTrue(button(1).isEnabled() && button(3).isEnabled());

		// hidden: the menu's hidden page (any query), "mode=full" among "_"-joined values, a listed path
		for (String url : new String[] { GAME + "index.html?termId=TERM1", GAME + "mypage.html?x=1&mode=battle_full",
				GAME + "movie.html" }) {
			visit(url);
			assertEquals(url, View.GONE, bar().getVisibility());
			// Each hidden URL also sets the margin to zero, so the page fills the space the bar
			// left.
			assertEquals(0, lp.bottomMargin);
		}

		// a page that is no web address: the bar shows
		visit("about:blank");
		assertEquals(View.VISIBLE, bar().getVisibility());

		// disabled: the bar shows with every button off
		visit(GAME + "tutorial.html?step=2");
		assertEquals(View.VISIBLE, bar().getVisibility());
		for (int i = 0; i < 4; i++) {
			assertFalse(button(i).isEnabled());
		}
	}

	@Test
	public void backRunsThePagesHistoryWhenEnabledElseAsksToExit() {
		open();
		visit(GAME + "mypage.html");
		KeyEvent backKey = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

		// no history: the page's request leaves back off, and the back key asks to exit
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, GAME, "enable_backbutton", new JsResult(r -> { }));
		assertFalse(button(0).isEnabled());
		// With back off and no history, the back key raises the exit confirmation; its positive
		// button kills the app's own process.
		game.dispatchKeyEvent(backKey);
		assertEquals(text(R.string.SGP_MSG_CONFIRM_EXIT), dialogMessage());
		clickPositive(latestDialog());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// with history: back key and the bar's back button go back through the page's backHistory()
		shadowOf(webView).setCanGoBack(true);
		// The same enable_backbutton request now turns back on, because the WebView reports that
		// it can go back.
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, GAME, "enable_backbutton", new JsResult(r -> { }));
		assertTrue(button(0).isEnabled());
		game.dispatchKeyEvent(backKey);
		// Back never calls goBack on the view; it loads backHistory() in the page as a javascript:
		// URL with the user-agent header.
		assertLoadedWithUserAgent("javascript:backHistory();");
		button(1).performClick();
		assertLoadedWithUserAgent(GAME + "index.html");
		button(0).performClick();
		assertLoadedWithUserAgent("javascript:backHistory();");
	}

	@Test
	public void pageEventsShowProgressKeepScreenOnAndSendOutsideLinksOut() {
		open();
		View progress = game.findViewById(R.id.sgpWebviewProgress);

		client.onPageStarted(webView, GAME + "battle.html", null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Keep-screen-on is set while battle.html loads and cleared once mypage.html has loaded,
		// so the flag follows the current page.
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		client.onPageFinished(webView, GAME + "battle.html");
		assertEquals(View.GONE, progress.getVisibility());
		visit(GAME + "mypage.html");
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

		// the game's own links stay in the view; others go to the phone's browser
		assertFalse(client.shouldOverrideUrlLoading(webView, GAME + "mypage.html"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example.com/event"));
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://news.example.com/event"), browser.getData());
	}

	@Test
	public void receiptPagesSendUnsentReceiptsFirstThenLoadAgain() {
		open();
		// Both products are registered before the receipts that name them are saved.
		BillingService.sell("coin100", "¥120", "100 coins", "100 coins");
		BillingService.sell("coin500", "¥600", "500 coins", "500 coins");
		SgpPfSender sender = new SgpPfSender(app);
		// One unsent receipt, order GPA.1 for coin100, is stored on the device; it is sent only
		// when a receipt page starts recovery.
		sender.saveReceiptData(SgpPfSender.makeData(app, null, "{\"orderId\":\"GPA.1\",\"productId\":\"coin100\"}", "sig"), "coin100");

		// not a receipt page: the receipt URL only in the query
		visit(GAME + "mypage.html?next=" + app.getConfig().getReceiptUrl());
		idleFor(100);
		assertTrue(server.receipts().isEmpty());

		// under the receipt URL: recovery sends the receipt, then the page is loaded again
		String receiptPage = app.getConfig().getReceiptUrl() + "done?item=coin100";
		// Only onPageStarted is sent: recovery starts at page start and, once the receipt is sent,
		// the app loads the same URL again, which the loop below waits for.
		client.onPageStarted(webView, receiptPage, null);
		waitFor(() -> {
			idleFor(20);
			return receiptPage.equals(lastLoaded());
		});
		assertEquals("GPA.1", server.receipts().get(0).orderId);
		assertLoadedWithUserAgent(receiptPage);
		visit(receiptPage); // the reload's own page events (its load is skipped once)

		// a page named in send_receipt_urls does the same
		sender.saveReceiptData(SgpPfSender.makeData(app, null, "{\"orderId\":\"GPA.2\",\"productId\":\"coin500\"}", "sig"), "coin500");
		String shop = GAME + "shop.html";
		client.onPageStarted(webView, shop, null);
		waitFor(() -> {
			idleFor(20);
			return shop.equals(lastLoaded());
		});
		assertEquals(2, server.receipts().size());
		client.onPageFinished(webView, shop);
	}

	/** The phone's WebView reports a page that has no title element. */
	private void pageHasNoTitle() {
		// The tests call this between onPageStarted and onPageFinished, so the finish handler sees
		// a page without a title.
		ReflectionHelpers.setField(shadowOf(webView), "originalUrl", null);
	}

	@Test
	public void titlelessPageChecksServerStatus() {
		open();

		// 404: the bar comes back even on a page that hides it
		String missing = GAME + "status/404?mode=full";
		// mode=full hides the bar at page start, before the status check brings it back.
		client.onPageStarted(webView, missing, null);
		assertEquals(View.GONE, bar().getVisibility());
		pageHasNoTitle();
		client.onPageFinished(webView, missing);
		// The status request runs in the background, so the test polls until the bar shows again;
		// exactly one request goes to the 404 path.
		waitFor(() -> bar().getVisibility() == View.VISIBLE);
		assertEquals(1, server.requests("/game/status/404").size());

		// 499: the app is too old, the update dialog shows over the title screen
		String old = GAME + "status/499";
		client.onPageStarted(webView, old, null);
		pageHasNoTitle();
		client.onPageFinished(webView, old);
		// Status 499 shows the update dialog and takes the game screen back to its title layout.
		AlertDialog update = waitForDialog(null);
		assertEquals(text(R.string.SGP_MSG_INFO_USE_NEW_VERSION), String.valueOf(shadowOf(update).getMessage()));
		assertNotNull(game.findViewById(R.id.sgpTitleBase));
	}

	@Test
	public void offlineLinkAsksRetryOrCancel() {
		open();
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		// With no active network, a link to a game page raises the retry dialog instead of
		// loading.
		network.setActiveNetworkInfo(null);
		client.shouldOverrideUrlLoading(webView, GAME + "mypage.html");
		AlertDialog ask = latestDialog();
		assertEquals(text(R.string.SGP_MSG_ERR_NETWORK), dialogMessage());
		network.setActiveNetworkInfo(online);
		// Retry with the network back loads the same URL with the user-agent header.
		clickPositive(ask);
		assertLoadedWithUserAgent(GAME + "mypage.html");

		network.setActiveNetworkInfo(null);
		client.shouldOverrideUrlLoading(webView, GAME + "mypage.html");
		// Cancel ends the app's process rather than only closing the dialog.
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		network.setActiveNetworkInfo(online);
	}

	/**
	 * A minimal request; the app's error handling reads only the URL and the main-frame flag here,
	 * and the headers are null.
	 */
	private static WebResourceRequest request(String url, boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	private static WebResourceError error(int code, String description) {
		return new WebResourceError() {
			public int getErrorCode() { return code; }
			public CharSequence getDescription() { return description; }
		};
	}

	@Test
	public void mainFrameLoadErrorHidesTheViewAndLoadsAgain() {
		open();
		String page = GAME + "mypage.html";
		client.onPageStarted(webView, page, null);

		// a failed image leaves the page alone
		client.onReceivedError(webView, request(GAME + "images/x.png", false), error(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"));
		assertEquals(View.VISIBLE, webView.getVisibility());

		// A main-frame failure hides the view, shows the bar and loads the same page once more by
		// itself.
		client.onReceivedError(webView, request(page, true), error(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"));
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertEquals(View.VISIBLE, bar().getVisibility());
		assertLoadedWithUserAgent(page);
		// failing again, it is not loaded once more: the player is asked to reload
		client.onPageStarted(webView, page, null);
		// A second failure of the same URL loads nothing; the reload dialog's positive button
		// calls reload() once.
		client.onReceivedError(webView, request(page, true), error(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"));
		assertEquals(text(R.string.SGP_MSG_CONFIRM_WEBVIEW_RELOAD), dialogMessage());
		clickPositive(latestDialog());
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		client.onPageFinished(webView, page);
		// The finished event after the reload makes the view visible again.
		assertEquals(View.VISIBLE, webView.getVisibility());

		// an unreachable address is not tried again
		String other = GAME + "index.html";
		client.onPageStarted(webView, other, null);
		// An unreachable address hides the view but loads nothing, so the last load is still
		// mypage.html.
		client.onReceivedError(webView, request(other, true), error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_ADDRESS_UNREACHABLE"));
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertEquals(page, lastLoaded());
		client.onPageFinished(webView, other);
	}

	@Test
	public void pageStillLoadingAfter30SecondsAsksToReload() throws Exception {
		open();
		// The timeout runs on real time, not the paused looper clock, so the loop sleeps in 100 ms
		// steps for up to 40 seconds and idles the main looper each round.
		long started = System.currentTimeMillis();
		client.onPageStarted(webView, GAME + "mypage.html", null);

		// the timeout runs on the phone's wall clock
		long end = started + 40000;
		while (latestDialog() == null && System.currentTimeMillis() < end) {
			idleFor(0);
			Thread.sleep(100);
		}
		// The dialog must not appear before 30 seconds have passed since page start.
		assertTrue(System.currentTimeMillis() - started >= 30000);
		assertEquals(text(R.string.SGP_MSG_CONFIRM_WEBVIEW_RELOAD), dialogMessage());
		clickPositive(latestDialog());
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		client.onPageFinished(webView, GAME + "mypage.html");
	}

	/** The player holds a finger on the view (the phone's WebView hands the press to the view's listener). */
	private void longPress() {
		// Calls the listener that SgpWebView set on itself; the hit-test result set beforehand
		// tells it what was pressed.
		shadowOf(webView).getOnLongClickListener().onLongClick(webView);
	}

	@Test
	public void longPressOnGameImageSavesItUnderPictures() throws Exception {
		open();
		String image = GAME + "images/card.png";
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "card.png");
		// Deleted first so the first press asks to save rather than to overwrite.
		saved.delete();

		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
		longPress();
		AlertDialog ask = latestDialog();
		assertEquals(text(R.string.SGP_MSG_CONFIRM_SAVE_IMG), dialogMessage());
		clickPositive(ask);
		// Saving finishes in the background, so the test waits for the dialog that follows ask;
		// its message holds the saved file's absolute path.
		AlertDialog done = waitForDialog(ask);
		assertEquals(String.format(text(R.string.SGP_MSG_INFO_SAVE_IMG), saved.getAbsolutePath()),
				String.valueOf(shadowOf(done).getMessage()));
		// The saved bytes must equal the server's own file for images/card.png.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/pages/images/card.png").toPath()), Files.readAllBytes(saved.toPath()));

		// saved before: asks to overwrite
		longPress();
		// The file now exists under Pictures, so the confirmation switches to the overwrite text.
		assertEquals(text(R.string.SGP_MSG_CONFIRM_SAVE_IMG_OVERWRITE), dialogMessage());

		// the server has no such image
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, GAME + "images/none.png"));
		longPress();
		ask = latestDialog();
		clickPositive(ask);
		waitForDialog(ask);
		// A missing server image ends in the general error text with the code SGPWV01 on a line of
		// its own.
		assertEquals(text(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPWV01", dialogMessage());
	}
}
