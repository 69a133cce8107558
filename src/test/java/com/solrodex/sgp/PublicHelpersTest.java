/*
 * Calls each public helper directly, on Robolectric's Android and against the loopback platform
 * server, then checks returned values and side effects. The helpers cover bitmaps and matrices,
 * image data kept in preferences, version and SDK checks, the storage round trip, screen launches
 * with their request codes, HTTP connections and network state. Tests that change global state
 * (SDK_INT, the default user agent, the external storage state) restore it in finally or at the
 * end, because later tests run in the same JVM.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.view.Gravity;
import android.webkit.WebSettings;

import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpHistoryActivity;
import com.solrodex.sgp.activity.SgpOauthActivity;
import com.solrodex.sgp.net.HttpConnector;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpNetworkUtils;
import com.solrodex.sgp.util.SgpVersionUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import stub.PlatformServer;

/**
 * The public helpers other code calls (SgpImageUtil, SgpVersionUtils, SgpUtility,
 * HttpConnector, SgpNetworkUtils), each as called.
 */
public class PublicHelpersTest extends SgpTestBase {

	// ---- SgpImageUtil ----

	@Test
	public void drawTextOnBitmapDrawsInAMutableCopy() {
		// A bitmap built from a pixel array is immutable, so drawing text has to happen in a copy.
		Bitmap source = Bitmap.createBitmap(new int[200 * 60], 200, 60, Bitmap.Config.ARGB_8888);

		Bitmap drawn = SgpImageUtil.drawTextOnBitmap(source, "Save this image", Gravity.BOTTOM);
		assertNotSame(source, drawn);
		assertTrue(drawn.isMutable());
		assertEquals(200, drawn.getWidth());
		assertEquals(60, drawn.getHeight());
		assertFalse(source.isRecycled());
		assertNull(SgpImageUtil.drawTextOnBitmap(null, "x", Gravity.TOP));
	}

	@Test
	public void matrixScalesToFitParentAndCentres() {
		// 200x100 into 420x420 less a 20 margin: width limits the scale to 2.0, centred at (10, 110)
		float[] values = new float[9];
		// 420 less the 20 margin leaves 400; 400/200 = 2.0 and 400/100 = 4.0, and the smaller
		// wins; the 400x200 result then sits at ((420-400)/2, (420-200)/2).
		SgpImageUtil.getMatrix(200, 100, 420, 420, 20, false).getValues(values);
		assertEquals(2.0f, values[Matrix.MSCALE_X], 0.0001f);
		assertEquals(2.0f, values[Matrix.MSCALE_Y], 0.0001f);
		assertEquals(10f, values[Matrix.MTRANS_X], 0.0001f);
		assertEquals(110f, values[Matrix.MTRANS_Y], 0.0001f);
	}

	@Test
	public void sizesFollowTheDisplayWidth() {
		// a design twice the display width halves the value: 12.5 rounds up, the text size truncates
		int design = 2 * app.getResources().getDisplayMetrics().widthPixels;
		// The size is scaled by display width over design width, so the design value is chosen
		// from the emulated screen rather than fixed.
		assertEquals(13, SgpImageUtil.getSize(app, design, 25));
		assertEquals(12f, SgpImageUtil.getTextSize(app, design, 25), 0f);
	}

	@Test
	public void resizeDrawableGivesThatSize() {
		Drawable image = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// A 10x10 image is stretched to 30x20, so the aspect ratio is not kept.
		Drawable resized = SgpImageUtil.resizeDrawable(app, image, 30, 20);
		assertEquals(30, resized.getIntrinsicWidth());
		assertEquals(20, resized.getIntrinsicHeight());
	}

	@Test
	public void prefImageDataKeepsBase64OfPngAndRemovesItForNoImage() {
		SharedPreferences prefs = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// The image URL is stored first; only the base64 entry is checked afterwards.
		prefs.edit().putString("image_url", PlatformServer.GAME_URL + "image.png").commit();
		Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);

		SgpImageUtil.setPrefImageData(app, image);
		// The stored string is URL-safe Base64 of PNG bytes with no line wraps; decoding gives
		// back a 4x3 bitmap.
		byte[] png = Base64.decode(prefs.getString("base64", ""), Base64.URL_SAFE | Base64.NO_WRAP);
		Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(4, decoded.getWidth());
		assertEquals(3, decoded.getHeight());
		// The helper recycles the bitmap it is given, so callers must not use it afterwards.
		assertTrue(image.isRecycled());

		// Null removes the base64 entry instead of storing an empty one.
		SgpImageUtil.setPrefImageData(app, null);
		assertFalse(prefs.contains("base64"));
	}

	// ---- SgpVersionUtils ----

	@Test
	public void versionComesFromPackageInfoAndAppIdFromConfig() throws Exception {
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		SgpVersionUtils version = SgpVersionUtils.getInstance(app);
		// Build and version must match the package's versionCode and versionName.
		assertEquals(info.versionCode, version.getBuild());
		assertEquals(info.versionName, version.getVersion());

		// Only the app id held in the settings, "101", is accepted; any other id gives false.
		assertTrue(SgpVersionUtils.isAppDecision(app.getSettings(), "101"));
		assertFalse(SgpVersionUtils.isAppDecision(app.getSettings(), "102"));
	}

	@Test
	public void sdkChecksFollowTheRunningLevel() {
		// Robolectric runs at Oreo or above here, so this holds before SDK_INT is changed.
		assertTrue(SgpVersionUtils.isOreoAndOver());
		int sdk = Build.VERSION.SDK_INT;
		try {
			// SDK_INT is overwritten by reflection and restored in finally, so other tests see the
			// real level.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
			assertTrue(SgpVersionUtils.isMarshmallowAndOver());
			assertTrue(SgpVersionUtils.isLollipopAndOver());
			assertFalse(SgpVersionUtils.isOreoAndOver());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	// ---- SgpUtility ----

	@Test
	public void nativeChecksAndUserAgent() {
		assertFalse(SgpUtility.isNT(app));
		String before = WebSettings.getDefaultUserAgent(app);
		try {
			ShadowWebSettings.setDefaultUserAgent("SgpTestAgent/1.0");
			// The user agent is the WebView default, then " Build:" and the build number, here 1.
			assertEquals("SgpTestAgent/1.0 Build:1", SgpUtility.getUserAgent(app));
		} finally {
			ShadowWebSettings.setDefaultUserAgent(before);
		}
	}

	@Test
	public void dataRoundTripsInBothAreasAndSaveChecksTheReadBack() throws Exception {
		for (boolean external : new boolean[] { false, true }) {
			// 0 means saved and read back equal; newlines and a non-ASCII character survive in
			// both areas.
			assertEquals(0, SgpUtility.saveData(app, "helpers_test", external, "ABC\nkey=値\n"));
			assertEquals("ABC\nkey=値\n", SgpUtility.loadData(app, "helpers_test", external));
			// a lone surrogate is written as '?', so the read-back differs
			assertEquals(-1, SgpUtility.saveData(app, "helpers_test", external, "\uD800"));
			// After deleting, loadData gives null, as it does for a file that was never written.
			assertEquals(0, SgpUtility.deleteData(app, "helpers_test", external));
			assertNull(SgpUtility.loadData(app, "helpers_test", external));
		}
	}

	@Test
	public void storagesPassOnlyWhenExternalStorageIsMounted() throws Exception {
		// The mounted state set by the base class passes; read-only and unmounted must throw
		// IOException.
		SgpUtility.checkStorages(app);
		for (String state : new String[] { Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_UNMOUNTED }) {
			ShadowEnvironment.setExternalStorageState(state);
			try {
				SgpUtility.checkStorages(app);
				fail(state);
			} catch (java.io.IOException expected) {
			}
		}
		// Mounted is restored for the rest of the test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void startCallsOpenScreensWithTheirRequestCodes() {
		// A plain Activity is enough as the caller, because each start method only needs an
		// activity to start the screen for a result.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		assertStarted(caller, SgpUtility::startBilling, SgpBillingActivity.class, 1);
		assertStarted(caller, SgpUtility::startOauth, SgpOauthActivity.class, 2);
		assertStarted(caller, SgpUtility::startOauthWithCode3, SgpOauthActivity.class, 3);
		assertStarted(caller, SgpUtility::startOauthWithCode4, SgpOauthActivity.class, 4);
		assertStarted(caller, SgpUtility::startHistory, SgpHistoryActivity.class, 5);
	}

	private static void assertStarted(Activity caller, Consumer<Activity> start, Class<?> screen, int requestCode) {
		start.accept(caller);
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		// Every screen but billing also receives its request code as a requestCode extra, so OAuth
		// can tell codes 2, 3 and 4 apart.
		if (screen != SgpBillingActivity.class) assertEquals(requestCode, started.intent.getIntExtra("requestCode", 0));
	}

	// ---- HttpConnector, SgpNetworkUtils ----

	@Test
	public void openConnectionGivesHttpOrHttpsAndNullForAMalformedUrl() throws Exception {
		// A plain http URL gives a connection that is not HTTPS; the game server answers 200.
		HttpURLConnection http = HttpConnector.openConnection(PlatformServer.GAME_URL + "index.html");
		assertFalse(http instanceof HttpsURLConnection);
		assertEquals(200, http.getResponseCode());
		http.disconnect();

		// TOKENINFO_URL is https, so the connection is HttpsURLConnection; a bogus access token
		// gets 400.
		HttpURLConnection https = HttpConnector.openConnection(PlatformServer.TOKENINFO_URL + "?access_token=none");
		assertTrue(https instanceof HttpsURLConnection);
		assertEquals(400, https.getResponseCode());
		https.disconnect();

		// Text with no scheme is no valid URL; openConnection returns null rather than throwing.
		assertNull(HttpConnector.openConnection("no scheme"));
	}

	@Test
	public void isConnectedFollowsTheActiveNetwork() {
		// Robolectric's default active network is connected.
		assertTrue(SgpNetworkUtils.isConnected(app));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both a disconnected Wi-Fi network and no active network at all must give false.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(SgpNetworkUtils.isConnected(app));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(SgpNetworkUtils.isConnected(app));
	}
}
