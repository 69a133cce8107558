/*
 * Follows a fresh install's start from the splash through the opening movie to the game screen,
 * building each next activity from the intent the previous one started.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The launcher's splash leads, after one second, through the opening movie (fresh
 * install) to the game screen, which shows the new-player screen.
 */
public class AppStartTest extends SgpTestBase {

	@Test
	public void freshInstallGoesFromSplashThroughMovieToNewPlayerScreen() {
		Robolectric.buildActivity(SgpSplashActivity.class).setup();
		// Advances the clock past the splash's one-second wait, after which it has started the
		// next screen.
		idleFor(1000);

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SgpMovieActivity.class.getName(), next.getComponent().getClassName());
		SgpMovieActivity movie = Robolectric.buildActivity(SgpMovieActivity.class, next).setup().get();
		VideoView video = movie.findViewById(R.id.sgpMovieView);
		// Simulates the movie's end by calling the VideoView's completion listener, which must
		// then start the game screen.
		shadowOf(video).getOnCompletionListener().onCompletion(null);

		next = shadowOf(app).getNextStartedActivity();
		assertEquals(SgpWebviewActivity.class.getName(), next.getComponent().getClassName());
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class, next).setup().get();
		// The new-player screen's base view is present on the game screen.
		assertNotNull(game.findViewById(R.id.sgpFirst2Base));
	}
}
