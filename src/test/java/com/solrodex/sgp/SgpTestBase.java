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

import java.util.function.BooleanSupplier;

import stub.BillingService;
import stub.PlatformServer;

/**
 * The phone's part for every test: storage permission granted, external storage mounted, the
 * platform server stand-in on loopback (one per JVM, emptied before each test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SgpTestBase {

	protected static PlatformServer server;

	protected SgpApplication app;

	@Before
	public void setUpHost() throws Exception {
		if (server == null) {
			server = new PlatformServer();
			server.start();
		}
		server.reset();
		app = (SgpApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAlertDialog.reset();
		// the library stand-ins keep what they were given in static fields
		Tapjoy.reset();
		com.a.a.e.reset();
		AppEventsLogger.EVENTS.clear();
		com.facebook.login.LoginManager.getInstance().setStandInUserId(null);
		com.facebook.login.LoginManager.getInstance().logOut();
	}

	@After
	public void clearStorage() throws Exception {
		SgpUtility.deleteData(app, null, true);
	}

	/** Runs the main looper until the condition holds (answers from the server arrive on it). */
	protected static void waitFor(BooleanSupplier condition) {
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

	protected static void idleFor(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static String dialogMessage() {
		AlertDialog dialog = latestDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits for a new dialog, i.e. one other than the given. */
	protected static AlertDialog waitForDialog(AlertDialog before) {
		waitFor(() -> latestDialog() != null && latestDialog() != before && latestDialog().isShowing());
		return latestDialog();
	}

	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void clickPositive(AlertDialog dialog) {
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** The phone's Play billing service: the stand-in (emptied) answers the app's bind. */
	protected static void bindBillingStandIn() {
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
		waitFor(() -> game.findViewById(R.id.sgpWebView) != null && app.get("SkuDetailsList") != null);
		return game;
	}

	/** A returning player: TERM1/AUTH1, held by the server and stored on the device. */
	protected void storePlayer() {
		server.addPlayer("TERM1", "AUTH1");
		app.setTermId("TERM1");
		app.saveAuth("AUTH1", null, null);
	}

	/** Opens the coin shop as the game's start_billing does; its billing service connects. */
	protected static SgpBillingActivity openShop() {
		SgpBillingActivity shop = Robolectric.buildActivity(SgpBillingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return shop;
	}

	/** The shop's product rows, once products and balance have arrived. */
	protected static ListAdapter shopItems(SgpBillingActivity shop) {
		ListView list = shop.findViewById(R.id.sgpBillingListView);
		waitFor(() -> list.getAdapter() != null);
		return list.getAdapter();
	}
}
