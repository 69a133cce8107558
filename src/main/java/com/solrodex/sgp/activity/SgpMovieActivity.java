/*
 * Plays one movie full screen and then leaves exactly once, through whichever happens first:
 * completion, a playback error, a tap, or there being no movie at all. The movie name comes from
 * the "movie" extra, or from OPENING_MOVIE when that is blank, and getMovieUri turns it into a
 * resource or direct URI. moveOn decides the exit from the intent extras: with neither extra it
 * opens the game screen, otherwise it returns RESULT_OK to the caller. The moved flag also stops
 * onPause and onResume from touching the player once the screen is leaving.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.log.Logger;

/**
 * ムービー再生画面<br>
 * インテントの "movie"（GameBridge.playMovie）、無ければ設定の OPENING_MOVIE を再生する。
 * 名前だけの値はアプリの raw リソース、"://" を含む値はそのまま URI として扱う。
 * 再生終了・エラー・タップで次へ進む: スプラッシュから（エクストラ無し）はゲーム画面へ、
 * それ以外（スタート画面の request_code 1、"movie"）は RESULT_OK で呼び出し元へ戻る。
 */
public class SgpMovieActivity extends SgpBaseActivity {

	/**
	 * 再生するムービーを渡すエクストラ名
	 */
	public static final String EXTRA_MOVIE = "movie";

	/**
	 * 再生画面
	 */
	private VideoView videoView = null;

	/**
	 * 次へ進んだか（一度だけ進む）
	 */
	private boolean moved = false;

	/**
	 * 再生するムービーの URI を得る
	 * @param movie ムービー名または URI
	 * @return URI、ムービーが無い場合は null
	 */
	private Uri getMovieUri(String movie) {
		if (movie == null || movie.trim().length() == 0) return null;
		movie = movie.trim();
		if (movie.indexOf("://") >= 0) return Uri.parse(movie);
		return Uri.parse("android.resource://" + getPackageName() + "/raw/" + movie);
	}

	/**
	 * 次の画面へ進む（再生終了、エラー、タップのいずれか最初の一回だけ）
	 */
	private void moveOn() {
		if (moved) return;
		moved = true;
		if (videoView != null) videoView.stopPlayback();

		Intent intent = getIntent();
		// Only an intent with neither extra counts as the start-up path. The presence of either
		// extra makes this a return to the caller.
		if (!intent.hasExtra("request_code") && !intent.hasExtra(EXTRA_MOVIE)) {
			// Started by the splash (or AnalyticsManager.onInstalled) with no extras: go on to the
			// game screen the same way the splash would have.
			Intent next = new Intent(getApplication(), SgpWebviewActivity.class);
			// CLEAR_TOP removes any instances above an existing game screen, so it comes to the
			// front rather than stacking.
			next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(next);
			finish();
		} else {
			finishWithResult(Activity.RESULT_OK, null);
		}
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No title bar; setupWindow leaves out the background image for this screen.
		super.createActivity(savedInstanceState, true);
		setContentView(R.layout.sgp_movie_activity_layout);

		String movie = getIntent().getStringExtra(EXTRA_MOVIE);
		if (movie == null || movie.trim().length() == 0) movie = settings.getValue("OPENING_MOVIE");
		Uri uri = getMovieUri(movie);
		Logger.info(logTag, "movie = " + uri);

		videoView = (VideoView)findViewById(R.id.sgpMovieView);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				moveOn();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.error(logTag, "movie error " + what + "," + extra);
				moveOn();
				// Handled: no "can't play this video" dialog.
				return true;
			}
		});
		// A tap skips the movie.
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveOn();
			}
		});

		if (uri == null) {
			// With no movie, the screen leaves during onCreate. moved is already true by onResume,
			// so playback never starts.
			moveOn();
			return;
		}
		// Playback starts (and restarts after a pause) in onResume.
		videoView.setVideoURI(uri);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing keeps the position, so the start() in onResume continues the clip after the app
		// returns.
		if (!moved && videoView != null) videoView.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!moved && videoView != null) videoView.start();
	}
}
