/*
 * Carries out the app-side actions the game page asks for through its JavaScript alert/confirm:
 * account linking, the coin shop, the clipboard, the movie screen, analytics events and sound.
 * Sound uses one looping BGM player and one sound-effect player; each is released before a new one
 * is made, so at most one of each exists. bgmName remembers the last requested BGM even while
 * sound is off, so turning sound back on through setSound can start it. The sound setting lives in
 * shared preferences and defaults to on. pause keeps the BGM player for resume, while destroy
 * releases everything and forgets the BGM.
 */
package com.solrodex.sgp.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;

import com.solrodex.sgp.AnalyticsManager;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.log.Logger;

/**
 * ゲーム画面(JavaScriptのalert/confirm)から呼ばれるアプリ側の処理
 * サウンドはページが送るファイル名をアプリの raw リソースとして再生する。
 */
public class GameBridge {

    private static final String TAG = GameBridge.class.getSimpleName();
    private static final String PREF_NAME = "pref";
    private static final String PREF_SOUND = "sound";

    private final Activity activity;
    private MediaPlayer bgmPlayer = null;
    private MediaPlayer sePlayer = null;
    /**
     * Last BGM the page asked for; it stays set while sound is off (bgmPlayer stays null) and is
     * cleared only by stopBgm.
     */
    private String bgmName = null;

    public GameBridge(Activity activity) {
        this.activity = activity;
    }

    /** Googleアカウント連携画面 */
    public void registAccount() {
        SgpUtility.startOauthWithCode4(activity);
    }

    /** アカウント切り替え */
    public void changeAccount() {
        SgpUtility.startOauthWithCode3(activity);
    }

    /** コインショップ */
    public void startBilling() {
        SgpUtility.startBilling(activity);
    }

    /** サウンド設定の保存(OFFで再生中の音を止め、ONで鳴らしていたBGMを再開) */
    public void setSound(boolean on) {
        // apply() writes to disk later, but the in-memory preferences hold the new value at once,
        // so the playBgm below already reads getSound() as true.
        activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_SOUND, on).apply();
        if (on) {
            if (bgmName != null) {
                playBgm(bgmName);
            }
        } else {
            // OFF releases the player but keeps bgmName, so a later ON restarts the same BGM from
            // its start.
            releaseBgm();
            stopSe();
        }
    }

    public boolean getSound() {
        SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Nothing saved yet counts as sound on.
        return pref.getBoolean(PREF_SOUND, true);
    }

    /** BGM(ループ再生) */
    public void playBgm(String fileName) {
        // Releasing first keeps a single BGM player; asking again for the playing BGM restarts it.
        releaseBgm();
        bgmName = fileName;
        if (getSound()) {
            // createPlayer returns null when the resource can't be played, which leaves bgmPlayer
            // null while bgmName is still set.
            bgmPlayer = createPlayer(fileName, true);
        }
    }

    public void stopBgm() {
        bgmName = null;
        releaseBgm();
    }

    /** 効果音 */
    public void playSe(String fileName) {
        // A new effect cuts off the one still playing.
        stopSe();
        if (getSound()) {
            sePlayer = createPlayer(fileName, false);
        }
    }

    public void stopSe() {
        if (sePlayer != null) {
            sePlayer.release();
            sePlayer = null;
        }
    }

    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public void showOfferWall() {
        AnalyticsManager manager = SgpApplication.getInstance(activity).getAnalyticsManager();
        if (manager != null) {
            manager.viewOfferWall();
        }
    }

    /** 動画再生画面 */
    public void playMovie(String movie) {
        Intent intent = new Intent(activity, SgpMovieActivity.class);
        intent.putExtra("movie", movie);
        activity.startActivity(intent);
    }

    public void sendTutorialClearEvent() {
        AnalyticsManager manager = SgpApplication.getInstance(activity).getAnalyticsManager();
        if (manager != null) {
            manager.sendTutorialEndEvent();
        }
    }

    public void resume() {
        // Only a player that already exists is restarted; a BGM requested while sound was off has
        // no player and starts only through setSound(true).
        if (bgmPlayer != null && getSound() && !bgmPlayer.isPlaying()) {
            bgmPlayer.start();
        }
    }

    public void pause() {
        // BGM is paused so resume can continue it; effects are released, not paused.
        if (bgmPlayer != null && bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
        }
        stopSe();
    }

    public void destroy() {
        // stopBgm also clears bgmName, so a later setSound(true) starts nothing.
        stopBgm();
        stopSe();
    }

    private void releaseBgm() {
        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
        }
    }

    /**
     * raw リソース(拡張子を除いたファイル名)を再生するプレイヤーを作る
     * @return 再生できない場合は null
     */
    private MediaPlayer createPlayer(String fileName, boolean loop) {
        // Example: " se_click.ogg " becomes "se_click" and "a.b.mp3" becomes "a.b"; a name like
        // ".ogg" has its dot at 0 and is kept whole.
        String name = fileName.trim();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        // Raw resources are addressed by resource name, which is why the extension was removed.
        Uri uri = Uri.parse("android.resource://" + activity.getPackageName() + "/raw/" + name);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(activity, uri);
            player.setLooping(loop);
            // prepare() is synchronous, so the player has loaded and started before it is
            // returned.
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            Logger.error(TAG, "sound " + fileName + ": " + e.getMessage());
            player.release();
            return null;
        }
    }
}
