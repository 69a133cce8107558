/*
 * Gives every Robolectric test the same device and services. Before each test it starts the
 * loopback platform server once per JVM and empties it, grants permissions, mounts external
 * storage, forgets recorded dialogs and clears the static records of Tapjoy, Adjust and Facebook.
 * After each test it deletes external app data. Adjust is rewired through AdjustFactory, so its
 * packages and pause/resume calls are kept in lists and never sent. waitFor pumps the main looper
 * until asynchronous answers land; on top of it sit helpers for dialogs, the billing bind, a
 * returning player, the game screen and the shop.
 */
package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.ResponseData;
import com.adjust.sdk.SessionParameters;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.BillingService;
import stub.PlatformServer;

/**
 * The phone's part for every test: storage permission granted, external storage mounted, the
 * platform server stand-in on loopback (one per JVM, emptied before each test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SgpTestBase {

	/**
	 * Static, so one server serves every test class in the JVM; it is created on the first setUp.
	 */
	protected static PlatformServer server;

	/**
	 * Taken afresh from RuntimeEnvironment in each setUp.
	 */
	protected SgpApplication app;

	/** The Adjust SDK's packages, kept here instead of sent, and its sending turned on or off. */
	protected static final List<ActivityPackage> ADJUST_PACKAGES = Collections.synchronizedList(new ArrayList<ActivityPackage>());
	/**
	 * Sending records "pause" and "resume" in call order; the lists are synchronized and the level
	 * volatile, as they are written from the SDK's threads and read by the test.
	 */
	protected static final List<String> ADJUST_SENDING = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Null until the SDK sets a level.
	 */
	protected static volatile LogLevel adjustLogLevel;

	@Before
	public void setUpHost() throws Exception {
		if (server == null) {
			server = new PlatformServer();
			server.start();
		}
		// Reset drops the requests, players, tokens and refusals of earlier tests.
		server.reset();
		app = (SgpApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reset so latestDialog only sees dialogs shown during this test.
		ShadowAlertDialog.reset();
		// the library stand-ins keep what they were given in static fields
		Tapjoy.reset();
		// teardown(true) drops the SDK's state; the factory hooks are then installed before
		// anything uses Adjust again.
		Adjust.getDefaultInstance().teardown(true);
		ADJUST_PACKAGES.clear();
		ADJUST_SENDING.clear();
		adjustLogLevel = null;
		AdjustFactory.setPackageHandler(new AdjustPackageKeeper());
		// The logger records the level and still calls super, so the SDK's own logging is
		// unchanged.
		AdjustFactory.setLogger(new com.adjust.sdk.Logger() {
			@Override
			public void setLogLevel(LogLevel logLevel, boolean isProductionEnvironment) {
				adjustLogLevel = logLevel;
				super.setLogLevel(logLevel, isProductionEnvironment);
			}
		});
		AppEventsLogger.EVENTS.clear();
		com.facebook.login.LoginManager.getInstance().setStandInUserId(null);
		com.facebook.login.LoginManager.getInstance().logOut();
	}

	@After
	public void clearStorage() throws Exception {
		// Only the external area is cleared here.
		SgpUtility.deleteData(app, null, true);
	}

	/** Runs the main looper until the condition holds (answers from the server arrive on it). */
	protected static void waitFor(BooleanSupplier condition) {
		// Ten seconds at most; each round runs queued main-looper work, then checks, and sleeps 20
		// ms so background threads can post their answers.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The packages of this kind that the Adjust SDK has handed on, once all it was given has been handled. */
	protected static List<ActivityPackage> adjustPackages(ActivityKind kind) {
		// A marker event is tracked, and its arrival is waited for as the sign that the SDK has
		// handled everything before it.
		Adjust.trackEvent(new AdjustEvent("flush0"));
		waitFor(() -> ADJUST_PACKAGES.stream().anyMatch(p -> "flush0".equals(eventToken(p))));
		// The marker is removed so it is never counted and repeated calls don't pile up markers.
		ADJUST_PACKAGES.removeIf(p -> "flush0".equals(eventToken(p)));
		List<ActivityPackage> packages = new ArrayList<ActivityPackage>();
		// A snapshot is iterated, so packages the SDK adds meanwhile cannot disturb the loop.
		for (ActivityPackage p : ADJUST_PACKAGES.toArray(new ActivityPackage[0])) {
			if (p.getActivityKind() == kind) packages.add(p);
		}
		return packages;
	}

	protected static String eventToken(ActivityPackage event) {
		// Null for packages without an event token, such as session packages.
		return event.getParameters().get("event_token");
	}

	/** The host's Adjust servers: what the SDK would send is kept. */
	private static class AdjustPackageKeeper implements IPackageHandler {
		/**
		 * Calls other than add, pause and resume do nothing, so no package is ever sent.
		 */
		public void init(IActivityHandler activityHandler, android.content.Context context, boolean startsSending) { }
		public void addPackage(ActivityPackage activityPackage) { ADJUST_PACKAGES.add(activityPackage); }
		public void sendFirstPackage() { }
		public void sendNextPackage(ResponseData responseData) { }
		public void closeFirstPackage(ResponseData responseData, ActivityPackage activityPackage) { }
		public void pauseSending() { ADJUST_SENDING.add("pause"); }
		public void resumeSending() { ADJUST_SENDING.add("resume"); }
		public void updatePackages(SessionParameters sessionParameters) { }
		public void teardown(boolean deleteState) { }
	}

	protected static void idleFor(long millis) {
		// Advances the main looper clock by the given time and runs the tasks that fall due.
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static String dialogMessage() {
		AlertDialog dialog = latestDialog();
		// Null when no dialog has been shown since the reset.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits for a new dialog, i.e. one other than the given. */
	protected static AlertDialog waitForDialog(AlertDialog before) {
		// The dialog must differ from the given one and be showing.
		waitFor(() -> latestDialog() != null && latestDialog() != before && latestDialog().isShowing());
		return latestDialog();
	}

	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The looper is idled so work the button handler posts has run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void clickPositive(AlertDialog dialog) {
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** The phone's Play billing service: the stand-in (emptied) answers the app's bind. */
	protected static void bindBillingStandIn() {
		// The service is emptied, then the app's bind intent (action plus package) is mapped to
		// its binder, so the app's bindService reaches it.
		BillingService.reset();
		Intent bind = new Intent(BillingService.ACTION_BIND).setPackage(BillingService.PACKAGE);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(BillingService.PACKAGE, BillingService.class.getName()),
				Robolectric.setupService(BillingService.class).onBind(bind));
	}

	/**
	 * A returning player (TERM1/AUTH1, held by the server and stored on the device) presses Top on
	 * the menu screen; returns once the game screen shows (its receipt recovery has run).
	 */
	protected SgpWebviewActivity openGame() {
		bindBillingStandIn();
		storePlayer();
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		game.findViewById(R.id.sgpFirstBtnTop).performClick();
		// The app's SkuDetailsList value is set only once billing setup has run, so it serves as
		// the sign of readiness.
		waitFor(() -> game.findViewById(R.id.sgpWebView) != null && app.get("SkuDetailsList") != null);
		return game;
	}

	/** A returning player: TERM1/AUTH1, held by the server and stored on the device. */
	protected void storePlayer() {
		// Server and device get the same term id and auth code; the device has no linked account.
		server.addPlayer("TERM1", "AUTH1");
		app.setTermId("TERM1");
		app.saveAuth("AUTH1", null, null);
	}

	/** Opens the coin shop as the game's start_billing does; its billing service connects. */
	protected static SgpBillingActivity openShop() {
		SgpBillingActivity shop = Robolectric.buildActivity(SgpBillingActivity.class).setup().get();
		// One idle lets the billing service connection callback run.
		shadowOf(Looper.getMainLooper()).idle();
		return shop;
	}

	/** The shop's product rows, once products and balance have arrived. */
	protected static ListAdapter shopItems(SgpBillingActivity shop) {
		ListView list = shop.findViewById(R.id.sgpBillingListView);
		// The adapter is set only once the data has arrived, so its presence is what the test
		// waits on.
		waitFor(() -> list.getAdapter() != null);
		return list.getAdapter();
	}
}
