/*
 * Drives the app's real start-up path under Robolectric and prints a line naming each screen it
 * reaches, stopping at the first one that waits for input. A local PlatformServer runs for the
 * whole test and is stopped in the finally block even if a step throws. The splash is built first
 * and the main looper is advanced so its delayed start fires. The started intent is then popped,
 * and if it names the movie screen the clip is completed by hand to get the next intent. The game
 * screen is built from whichever intent remains, and the first matching view or dialog decides
 * what is printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stub.PlatformServer;

/**
 * Starts the app as Android would and prints each screen it reaches, up to the first that waits
 * for the user. Only the phone's part is done here: the storage permission is granted, external
 * storage is mounted and the platform server stand-in runs on loopback.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		PlatformServer server = new PlatformServer();
		server.start();
		try {
			// Both permissions are granted before any activity is built, so checks made during
			// onCreate see them as already held.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

			// setup() runs create, start, postCreate, resume and visible, so the splash is fully
			// on screen before its logo is looked up.
			Activity splash = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();
			System.out.println("Screen: splash (logo " + (splash.findViewById(R.id.sgpSplashLogo) != null ? "shown" : "none") + ")");
			// Runs main-looper tasks due within one simulated second, which lets a delayed
			// navigation posted by the splash fire without real waiting.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

			// getNextStartedActivity removes the intent from the shadow's queue, so each call
			// returns the following start or null.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && SgpMovieActivity.class.getName().equals(next.getComponent().getClassName())) {
				// The movie is built with the splash's own intent, so it carries no extras and
				// moveOn takes the branch that starts the game screen.
				Activity movie = Robolectric.buildActivity(SgpMovieActivity.class, next).setup().get();
				VideoView video = movie.findViewById(R.id.sgpMovieView);
				System.out.println("Screen: opening movie");
				// the clip ends, as the phone's player would report it
				shadowOf(video).getOnCompletionListener().onCompletion(null);
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class, next).setup().get();
			// Drains whatever is already queued on the main looper, such as work posted while the
			// game screen was being set up.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// A showing dialog takes precedence over the layouts, which are then tried in a fixed
			// order: new-player base, menu base, plain web view, and otherwise "wait".
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Screen: dialog \"" + shadowOf(dialog).getMessage() + "\"");
			} else if (game.findViewById(R.id.sgpFirst2Base) != null) {
				System.out.println("Screen: new player (start, movie, apps and Facebook buttons), waiting for the user");
			} else if (game.findViewById(R.id.sgpFirstBase) != null) {
				System.out.println("Screen: menu (top, my page, movie, apps and Facebook buttons), waiting for the user");
			} else if (game.findViewById(R.id.sgpWebView) != null) {
				System.out.println("Screen: game web view at " + shadowOf((android.webkit.WebView) game.findViewById(R.id.sgpWebView)).getLastLoadedUrl());
			} else {
				System.out.println("Screen: wait");
			}
		} finally {
			server.stop();
		}
	}
}
