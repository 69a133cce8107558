package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
	}

	@After
	public void clearStorage() throws Exception {
		SgpUtility.deleteData(app, null, true);
		SgpUtility.deleteData(app, "sgp_info", true);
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

	protected static int contentLayoutOf(Activity activity) {
		return shadowOf(activity).getContentView() == null ? 0 : shadowOf(activity).getContentView().getId();
	}
}
