/*
 * Runs the app's launch screen and hosts the game's web view. onCreate checks the network, then
 * continueStartup checks storage, reads an optional start URL from the launch intent, and picks
 * one of four outcomes: the web view right away, the first2 menu, the first menu, or an immediate
 * play request. Play requests go through gameStartManager, and their results arrive in
 * startListener or facebookListener. Those callbacks save the auth data and open the web view, or
 * show an error dialog whose button can exit, start OAuth or rerun startup. The menuMode field is
 * shared by the menu buttons, both callbacks and onActivityResult: it blocks repeated taps and
 * decides when a new user is reported to the analytics manager.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpSettings;
import com.solrodex.sgp.SgpPlay;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.SgpBillingRecovery;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.dialog.DialogHelper.ButtonListener;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpVersionUtils;
import com.solrodex.sgp.web.SgpWebView;

import java.net.HttpURLConnection;
import java.util.Locale;

public class SgpWebviewActivity extends SgpBaseActivity {
    static final String TAG = SgpWebviewActivity.class.getSimpleName();

    /**
     * Created in onCreate before checkConnection runs, because continueStartup can use it in the
     * same call. Every startPlay, startPlayContinue and linkAccount call goes through it, and the
     * result comes back to startListener or facebookListener.
     */
    private SgpPlay gameStartManager = null;
    /**
     * Stays null until showWebView inflates the web layout; onDestroy sets it back to null. The
     * lifecycle methods and dispatchKeyEvent check it for null before using it.
     */
    private SgpWebView webView = null;
    /**
     * 0 means idle. Each menu button acts only when the value is 0 and then sets its own value: 1
     * is the new-play button on the first2 screen, 2 is Facebook login on first2, 4 is mypage, 5
     * is top and 6 is Facebook login on the first screen. This blocks a second tap until a
     * callback or logOutFacebook resets it to 0. Only values 1 and 2 make startListener and
     * notifyAdManagerPlay report a new user. Request code 2 in onActivityResult tests for 3.
     */
    private int menuMode = 0;

    /**
     * Stays null unless Facebook is enabled in settings. It is registered with both login buttons
     * and receives the login activity result in onActivityResult.
     */
    private CallbackManager callbackManager;

    /**
     * Set again on every setContentView in this class: true on the wait and menu screens, false on
     * the title, error and web screens. onLongPress opens the options menu only while it is true.
     */
    private boolean optionsMenuEnabled = false;

    /**
     * 復帰時に再読込するかどうか
     */
    private boolean reloadPending = false;

    /**
     * onResume後、フォーカス取得時に処理を行うためのフラグ
     */
    private boolean focusPending = false;

    /**
     * Created on the first startBillingRecovery call and reused by later calls.
     */
    private SgpBillingRecovery billingRecovery = null;

    /**
     * Order matters here: gameStartManager and callbackManager must exist before checkConnection,
     * which can go straight into continueStartup and the menu setup that uses both. The launch
     * event below is sent whether or not the network was available, because checkConnection only
     * shows a dialog when offline and returns at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gameStartManager = new SgpPlay(SgpWebviewActivity.this);

        // Facebook連携有の場合のみコールバックを作成
        if (settings.isFacebookEnabled()) {
            callbackManager = CallbackManager.Factory.create();
        }

        checkConnection();

        // アプリケーションにAdManagerがなければ作成
        if (app.getAnalyticsManager() == null) {
            // The manager lives on the application object, so only the first activity instance
            // creates it and later instances reuse it.
            app.createAnalyticsManager(SgpWebviewActivity.this);
            Logger.info(TAG, "create setAdManager");
        }

        //ad start
        app.getAnalyticsManager().sendAdjustLaunchEvent();
    }

    /**
     * Does nothing and does not call super.
     */
    @Override
    public void onLowMemory() {}

    /**
     * Runs each time the activity becomes visible, so on API 23 and above a denied storage
     * permission is requested again on every start. Request code 3 is the one
     * onRequestPermissionsResult handles.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Android 6.0(SDK23)以降
        if (SgpVersionUtils.isMarshmallowAndOver()) {
            Logger.debug(TAG, "onStart checkSgpPermission");
            // SDカードの許可
            checkStoragePermission(3);
        }
    }

    @Override
    public void onRestart() {
        // After a stop, the bridge is resumed here and then again in onResume, which always
        // follows onRestart.
        super.onRestart();

        // ブラウザ処理の再開
        if(webView != null && webView.gameBridge != null) {
            webView.gameBridge.resume();
        }
    }

    /**
     * The reload flag is cleared even when the offer wall is not ready, so the pending reload is
     * dropped rather than tried again on a later resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // ブラウザ処理の再開
        if(webView != null && webView.gameBridge != null) {
            webView.gameBridge.resume();
        }

        // ad resume
        if(reloadPending) {
            reloadPending = false;
            if(app.getAnalyticsManager() != null && app.getAnalyticsManager().getOfferWallReady()) {
                webView.reload();
            }
        }

        // Makes the next gain of window focus post DismissResumeTask once. onWindowFocusChanged
        // clears the flag.
        focusPending = true;

        // WebView再開
        if(webView != null) {
            try {
                // WebView.onResume is called through reflection by name. Any failure, such as a
                // missing method or an exception thrown inside it, is only printed, and the resume
                // goes on.
                webView.getClass().getMethod("onResume").invoke(webView);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The web view and then the bridge are paused before super.onPause, which is the reverse of
     * the order used in onResume.
     */
    @Override
    public void onPause() {
        // webviewの停止
        if(webView != null) {
            try {
                webView.getClass().getMethod("onPause").invoke(webView);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // ブラウザ処理の一時停止
        if(webView != null && webView.gameBridge != null) {
            webView.gameBridge.pause();
        }

        super.onPause();
    }

    /**
     * The bridge is destroyed while the web view it belongs to still exists. The clients are then
     * cleared and the context menu unregistered before destroy(), so no callbacks reach this
     * activity during teardown. Setting the field to null makes later lifecycle calls skip the
     * view.
     */
    @Override
    public void onDestroy() {
        // ブラウザの終了処理
        if(webView != null && webView.gameBridge != null) {
            webView.gameBridge.destroy();
        }
        if(webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            unregisterForContextMenu(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Acts only on the first focus gain after each onResume. Focus changes between resumes do
        // nothing, and super is not called.
        if(hasFocus && focusPending) {
            focusPending = false;
            // The Handler binds to the looper of the calling thread, which is the main thread
            // here, so the task runs on the UI thread 500 ms later.
            new Handler().postDelayed(new DismissResumeTask(), 500L);
        }
    }

    /**
     * Shows a "Resume!" message dialog and dismisses it right away.
     */
    class DismissResumeTask implements Runnable {

        @Override
        public void run() {
            DialogHelper.showMessage(self, "Resume!").dismiss();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result;

        // Only the release of the back key is taken over, and only when navi buttons are enabled
        // and a web view exists. The key press itself still goes to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP &&
                settings.isNaviButtonEnabled() && webView != null) {

            int layoutId;
            LinearLayout layout;
            ImageButton button;

            // The navi layout is looked up by resource name at runtime. Its first child is treated
            // as the browser back button, and that button's enabled state decides between going
            // back and confirming exit.
            layoutId = self.getSettings().getResourceId("navibutton_layout", "id");
            layout = (LinearLayout)self.findViewById(layoutId);
            button = (ImageButton)layout.getChildAt(0);

            if (button.isEnabled()) {
                webView.goBack(); // ブラウザで『戻る』
            }
            else {
                this.confirmExit();
            }
            // Returning true consumes the back release, so the default back handling (finishing
            // the activity) does not run.
            result = true;
        }
        else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * Requests the permission only when it is not yet granted. The answer arrives later in
     * onRequestPermissionsResult with the same requestCode.
     */
    @SuppressLint("NewApi")
    protected void checkStoragePermission(int requestCode) {

        // checkSelfPermission needs API 23. The only caller, onStart, guards with
        // isMarshmallowAndOver.
        int permissionState = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Logger.info(TAG, "checkSgpPermission isExternal = " + permissionState);

        if (PackageManager.PERMISSION_GRANTED != permissionState) {
            //許可されていない場合SD権限許可ダイアログを出す
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Only request code 3 (storage) is handled. An empty grantResults array, which Android
     * delivers when a request is interrupted, is only logged, so nothing is shown and startup
     * continues.
     */
    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        Logger.info(TAG, "onRequestPermissionsResult requestCode = " + requestCode);

        int grantResultsLength = grantResults.length;

        Logger.info(TAG, "grantResultsLength  = " + grantResultsLength);

        //ストレージ権限の許可処理
        if (3 == requestCode) {

            //許可 or 拒否の結果を取得
            if (0 < grantResultsLength) {
                boolean allGranted = true;

                // Stops at the first entry that is not granted. One denial is enough to show the
                // exit alert.
                for (int grantResult : grantResults) {
                    if (PackageManager.PERMISSION_GRANTED != grantResult) {
                        allGranted = false;
                        break;
                    }
                }

                Logger.info(TAG, "isChekResult = " + allGranted);

                if (allGranted) {
                    //許可された場合
                    Logger.info(TAG, "許可");

                } else {
                    Logger.info(TAG, "拒否");

                    //拒否された場合はアプリ終了アラートを出す
                    DialogHelper.showAlert(this, new ButtonListener() {

                        @Override
                        public void onClick(int which) {
                            exitApp2();
                        }
                    }, getString(R.string.SGP_MSG_ERR_EXTERNAL_STORAGE));
                }
            } else {
                Logger.info(TAG, "grantResultsLength 0");
            }
        }
    }

    /**
     * The listener can be null; continueStartup passes null.
     */
    public void startBillingRecovery(SgpBillingRecovery.BillingRecoveryListener listener) {
        if(billingRecovery == null) {
            billingRecovery = new SgpBillingRecovery(self);
        }
        if(billingRecovery != null) {
            billingRecovery.start(listener);
        }
    }

    /**
     * The title layout is set first so the dialog appears over the title screen. The button opens
     * the store page for this app's own package name with NO_HISTORY, then finishes the activity
     * and kills the process. showErrorView also calls this for error code 499.
     */
    public void showVersionDialog() {
        showTitleView();
        final String message = self.getString(R.string.SGP_MSG_INFO_USE_NEW_VERSION);
        DialogHelper.showAlertTitled(self, new ButtonListener() {
            public void onClick(int which) {
                Uri uri = Uri.parse("https://"
                        + "play.google.com/store/apps/details?id="
                        + getApplication().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);

                releaseKeepScreenOn();

                finish();
                // Killing our own PID ends the whole app process right after the store intent has
                // been handed to the system.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, message, settings.getAppTitle());
    }

    /**
     * 設定情報
     */
    public SgpSettings getConfig() {
        return settings;
    }

    /**
     * 画面間で受け渡すオブジェクトの保存先
     */
    public SgpApplication getDataStore() {
        return app;
    }

    public void exitApp2() {
        // A public wrapper around the inherited exitApp, used by the dialog listeners in this
        // class.
        exitApp();
    }

    /**
     * 画面遷移用の補助メソッド
     */
    public void restartStartup() {

        // The stored account is cleared before continueStartup runs, so startup does not see the
        // previous account.
        app.clearAccount();

        continueStartup();
    }

    /**
     * 画面遷移用の補助メソッド
     */
    public void showTopView()
    {
        Logger.info(TAG, "showTopView");

        // Always passes 1. showPlayNewView only logs this argument.
        showPlayNewView(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Facebookログインのリクエストコード
            if(requestCode == 64206) {
                super.onActivityResult(requestCode, resultCode, data);
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
            else if (resultCode < 0) {
                menuMode = 0;
            } else {
                switch (requestCode) {
                    case 1:
                        // Request 1 reloads the current page through loadAppUrl unless resultCode
                        // is exactly 1.
                        if (resultCode != 1) {
                            logInfo(webView.getUrl());
                            webView.loadAppUrl(webView.getUrl(), true);
                        }
                        break;

                    case 2:
                        // menuMode 3 continues an existing account with the stored auth code. Any
                        // other mode starts a new play without an auth code. Both pass the
                        // googleId returned by the finished activity.
                        if (menuMode == 3) {
                            String googleId = data.getStringExtra("googleId");
                            Logger.info(TAG, "継続データ mButtonNo 3");
                            String term = app.getTermId();

                            gameStartManager.startPlayContinue(startListener, term, app.getAuthCode(), googleId, null,true);
                        }
                        else {
                            Logger.info(TAG, "新規データ mButtonNo 3");
                            String term = app.getTermId();
                            String googleId = data.getStringExtra("googleId");
                            gameStartManager.startPlay(startListener, term, null, googleId, null);
                        }
                        break;

                    case 5:
                        webView.loadAppUrl(webView.getUrl(), true);
                        break;

                    case 4:
                        // A result code of 200 or 201 means the account link succeeded and the
                        // confirmation message is shown. Any other code is silently ignored.
                        if ((resultCode == HttpURLConnection.HTTP_OK) || (resultCode == HttpURLConnection.HTTP_CREATED)) {
                            //アカウント連携成功
                            String msgLinked = getString(R.string.SGP_MSG_INFO_ACCOUNT_LINKED);
                            DialogHelper.showMessage(self, msgLinked);
                        }
                        break;

                    case 3:
                        // The account and the Facebook login are cleared before continuing, so the
                        // play request carries only the new googleId and no auth code.
                        app.clearAccount();
                        logOutFacebook();
                        String googleId = data.getStringExtra("googleId");
                        Logger.info(TAG, "新規データ アカウント切り替え");

                        String term = app.getTermId();
                        gameStartManager.startPlayContinue(startListener, term, null, googleId, null, true);
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            if (settings.isDebug()) {
                showMessage("SgpWebviewActivity.onActivityResult: error :" + e.getMessage());
            }
            // Any exception in this handler, such as a missing extra, shows the generic error with
            // code "AP" 500, which the default branch formats as CODE:AP500.
            showError("AP", 500);
        }
    }

    /**
     * Uses the non-menu error path with no logout. Here code 0 always exits, code 433 starts
     * OAuth, and other codes only close the dialog.
     */
    private void showError(String prefix, int errorCode) {
        showErrorView(prefix, errorCode, false, false);
    }

    /**
     * Picks a message and one button action from the error code. The action priority is OAuth,
     * then exit, then continueStartup when menuModeFlag is set; if none applies, the button only
     * closes the dialog. Code 499 leaves right away through showVersionDialog, which skips both
     * cancelStart and the alert.
     */
    private void showErrorView(String prefix, int errorCode, boolean menuModeFlag, boolean shouldLogout) {
        String message = null;
        boolean shouldExit = false;
        boolean shouldOauth = false;

        showTitleView();

        switch (errorCode) {
            case HttpURLConnection.HTTP_NOT_FOUND:
                message = self.getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN);
                break;
            case 432:
                message = self.getString(R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT);
                break;
            case 433:
                message = self.getString(R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID);
                // With shouldLogout set (the Facebook error path), 433 does not start OAuth. The
                // button then falls through to continueStartup.
                shouldOauth = !shouldLogout;
                break;
            case 434:
                message = self.getString(R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE);
                break;

            case 499:
                showVersionDialog();
                return;

            default:
                message = self.getString(R.string.SGP_MSG_ERR_OTHER);
                if (errorCode > 0) {
                    // The code is zero-padded to three digits. For example, prefix "GS" with code
                    // 7 gives CODE:GS007, and "AP" with 500 gives CODE:AP500. A zero or negative
                    // code reaching this default branch gets the fixed CODE:SGPWA01.
                    message += String.format(Locale.US, "\nCODE:%s%03d", prefix, errorCode);
                }
                else {
                    message += "\nCODE:SGPWA01";
                }
                break;
            // Code 0 exits outside a menu flow, and inside one only when menuMode is 0. Both callers
            // leave menuMode at 0 before calling, so code 0 from them always exits.
            case 0:
                message = self.getString(R.string.SGP_MSG_ERR_NETWORK);
                message += String.format("\nCODE:%s000", prefix);
                if (menuModeFlag && menuMode == 0) {
                    shouldExit = true;
                }
                else if (!menuModeFlag) {
                    shouldExit = true;
                }
                break;
        }

        if (menuModeFlag) {
            // Only menu flows cancel the pending start. The 499 case returned earlier and never
            // reaches this line.
            app.cancelStart();
        }

        if (message != null) {
            // showTitleView has normally just set the title layout. This fallback runs only when
            // none of the three base views is present, for example when showTitleView failed
            // before setContentView. It always uses the "top_img" drawable.
            if (findViewById(R.id.sgpTitleBase) == null &&
                    findViewById(R.id.sgpFirstBase) == null &&
                    findViewById(R.id.sgpWebviewBase) == null) {

                setContentView(R.layout.sgp_title_activity_layout);
                optionsMenuEnabled = false;
                String backColor = settings.getTitleBackColor();
                if (backColor != null) {
                    RelativeLayout layout = (RelativeLayout)findViewById(R.id.sgpTitleBase);
                    layout.setBackgroundColor(Color.parseColor(backColor));
                }
                ImageView titleImageView = (ImageView)findViewById(R.id.sgpTitleImageView);
                titleImageView.setImageDrawable(settings.getDrawable("top_img"));
            }

            // Final copies so the anonymous listener can read the flags chosen in the switch.
            final boolean oauth = shouldOauth;
            final boolean exit = shouldExit;
            DialogHelper.showAlert(self, new ButtonListener() {
                public void onClick(int which) {
                    if (oauth) {
                        SgpUtility.startOauth(self);
                    }
                    else if (exit) {
                        exitApp2();
                    }
                    else if(menuModeFlag) {
                        continueStartup();
                    }
                }
            }, message);
        }
    }

    private void logOutFacebook() {
        // Resets the menu lock, clears the stored Facebook user ID and logs out of the Facebook
        // SDK, so the login button can be used again.
        menuMode = 0;
        // Facebook側のログアウト
        app.setFacebookUserId(null);
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Called by the base activity's gesture handling. The options menu opens only on screens
        // that enabled it.
        if(optionsMenuEnabled) {
            self.openOptionsMenu();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets the title layout. The background color is applied only when non-null and the image only
     * when an info image name is set. Any error, including a bad color string for
     * Color.parseColor, is caught and reported only in debug builds.
     */
    private void showTitleView() {
        try {
            Logger.warn(TAG, "makeTitleView sgp_title_activity_layout");

            setContentView(R.layout.sgp_title_activity_layout);
            optionsMenuEnabled = false;
            String backColor = settings.getTitleBackColor();
            if (backColor != null) {
                RelativeLayout layout = (RelativeLayout)findViewById(R.id.sgpTitleBase);
                layout.setBackgroundColor(Color.parseColor(backColor));
            }
            ImageView titleImageView = (ImageView)self.findViewById(R.id.sgpTitleImageView);
            String viewFile = settings.getInfoImage();
            if (!TextUtils.isEmpty(viewFile)) {
                titleImageView.setImageDrawable(settings.getDrawable(viewFile));
            }
        } catch (Exception e) {
            if (settings.isDebug()) {
                showMessage("SgpWebviewActivity.viewTitle: error :" + e.getMessage());
            }
        }
    }

    private void checkConnection() {
        Logger.info(TAG, "checkConnected");
        // When online, startup continues at once. When offline, a Retry/Cancel dialog is shown,
        // and Retry runs this check again from the click, so each retry is a fresh call rather
        // than a loop.
        if (SgpUtility.isNetworkConnected(this)) {
            // ネットワークに接続できているなら次へ
            continueStartup();
        }
        else {
            // ネットワークに接続できていない場合のダイアログ処理
            String[] captions = new String[2];

            captions[0] = getApplicationContext().getResources().getString(R.string.SGP_CAPTION_RERTY);
            captions[1] = getApplicationContext().getResources().getString(android.R.string.cancel);

            DialogHelper.showChoice(this,
                    new ButtonListener() {
                        @Override
                        public void onClick(int which) {
                            // Only BUTTON_POSITIVE retries; any other value exits the app.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                checkConnection(); // 再試行
                            } else {
                                exitApp2();
                            }
                        }
                    }, self.getString(R.string.SGP_MSG_ERR_NETWORK),
                    null,
                    captions
            );
        }
    }

    /**
     * The main startup dispatcher. It is reached from checkConnection, restartStartup and error
     * dialog buttons, so it redoes its own checks every time. Its steps run in order: wait layout,
     * network, storage, start URL from the intent, then a branch on the configured game start
     * version. Any uncaught exception is reported only in debug builds and leaves the wait screen
     * showing.
     */
    private void continueStartup() {
        try {
            int mypageButtonResId = 0;

            Logger.info(TAG, "continueCreate sgp_wait_activity_layout");

            setContentView(R.layout.sgp_wait_activity_layout);
            optionsMenuEnabled = true;

            ImageView waitImageView = (ImageView)findViewById(R.id.sgpWaitImageView);
            String viewFile = settings.getInfoImage();

            if (!TextUtils.isEmpty(viewFile)) {
                waitImageView.setImageDrawable(settings.getDrawable(viewFile));
            }
            else {
                waitImageView.setVisibility(View.GONE);
            }
            waitImageView.invalidate();

            // The network is checked again because this method is also reached without going
            // through checkConnection. Retry here reruns continueStartup, not checkConnection.
            if (!SgpUtility.isNetworkConnected(this)) {
                // ネットワークに接続できていない場合のダイアログ処理
                String[] captions = new String[2];

                captions[0] = getApplicationContext().getResources().getString(R.string.SGP_CAPTION_RERTY);
                captions[1] = getApplicationContext().getResources().getString(android.R.string.cancel);

                DialogHelper.showChoice(this,
                        new ButtonListener() {
                            @Override
                            public void onClick(int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    continueStartup(); // 再試行
                                } else {
                                    exitApp2();
                                }
                            }
                        }, self.getString(R.string.SGP_MSG_ERR_NETWORK),
                        null,
                        captions
                );
                return;
            }

            try {
                // A storage failure leads through code 97 to an alert whose only action is to
                // exit.
                SgpUtility.checkStorages(this);
            } catch (Exception e) {
                showErrorCode(97);
                return;
            }

            // インテント値を取得
            Intent intent = getIntent();

            try {
                String startUrl = intent.getStringExtra("url");
                // The intent URL is kept only when its scheme and host match the configured app
                // URL, ignoring case. "HTTPS" with the same host in capitals passes. A different
                // scheme, a different host, or a relative URL with no host is replaced by null.
                if (startUrl != null && isAppHostUrl(startUrl)) {
                    app.setStartUrl(startUrl);
                }
                else {
                    app.setStartUrl(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                app.setStartUrl(null);
            }

            // An empty start version goes straight to the web view without asking the play server.
            // showWebView then also skips the query string.
            if (settings.getGameStartVersion().length() == 0) {
                showWebView();
            }
            else {

                int gameStartVersion = 0;
                try {
                    // An unparsable value such as "abc" counts as 0 and also opens the web view
                    // directly. "007" parses to 7 and takes the play path.
                    gameStartVersion = Integer.parseInt(settings.getGameStartVersion());
                } catch (Exception e) {
                    gameStartVersion = 0;
                }

                if (gameStartVersion == 0) {
                    showWebView();
                }
                else if (app.isNewUser()) {
                    // Code 0 is not one of 97, 98 or 99, so showErrorCode shows the first2 menu,
                    // not an error.
                    showErrorCode(0);
                } else {
                    if (app.isRecoveryRequired()) {
                        // The flag is cleared before billing recovery starts, so recovery is tried
                        // at most once per flag, and only when the framework code is "2".
                        app.clearRecoveryRequired();
                        if ("2".equals(settings.getFrameworkCode())) {
                            startBillingRecovery(null);
                        }
                    }
                    try {
                        // mypageButtonResId is set only when "from" is missing or empty. A launch with
                        // "from" therefore skips the menu and starts play directly with the stored
                        // auth code.
                        String menuFrom = intent.getStringExtra("from");
                        // ”from” が null, blank の場合
                        if (menuFrom == null || menuFrom.length() == 0) {
                            // マイページボタンのリソースIDを呼び出す。
                            mypageButtonResId = settings.getResourceId("gametop_btn_mypage", "drawable");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mypageButtonResId = 0;
                    }
                    // マイページボタンのリソースIDがセットされている場合
                    if (mypageButtonResId > 0) { //マイページボタン有り

                        // A mypage drawable ID above zero shows the first menu. Zero, including
                        // the value after an exception, sends a play request directly.
                        showPlayNewView(1);
                    }
                    //マイページボタンのリソースIDが無い場合
                    else {
                        String term = app.getTermId();
                        Logger.warn(TAG, "ゲームスタート 403 term = " + term);
                        // Uses the stored auth code. The result goes to startListener with
                        // menuMode still 0, so no new user is reported.
                        gameStartManager.startPlay(startListener, term, app.getAuthCode(), null, null);
                    }
                }
            }
        } catch (Exception e) {
            if (settings.isDebug()) {
                showMessage("SgpWebviewActivity.onCreate: error :" + e.getMessage());
            }
        }
    }
    /**
     * Returns false when the URL has no host or scheme. The base host and scheme come from the
     * configured app URL.
     */
    private boolean isAppHostUrl(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(settings.getAppUrl());
        return target.getHost() != null && target.getScheme() != null
                && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getScheme().equalsIgnoreCase(base.getScheme());
    }

    /**
     * 画面遷移用の補助メソッド
     * @param errorCode
     */
    private void showErrorCode(int errorCode) {
        // Codes 97, 98 and 99 show a startup alert whose only action is exit. Any other code shows
        // the first2 menu. Exceptions are reported only in debug builds.
        try {
            switch (errorCode) {
                case 97:
                    showStartupError(R.string.SGP_MSG_ERR_EXTERNAL_STORAGE);
                    break;

                case 98:
                    showStartupError(R.string.SGP_MSG_ERR_LIMIT_PLAY);
                    break;

                case 99:
                    showStartupError(R.string.SGP_MSG_ERR_UNSUPPORTED);
                    break;

                default:
                    showFirst2View();
            }
        } catch (Exception e) {
            if (settings.isDebug()) {
                showMessage("SgpWebviewActivity.viewTitle: error :" + e.getMessage());
            }
        }
    }

    /**
     * Hides the title image and shows the message. The only button exits the app. An empty color
     * string is skipped here, while the other screens only skip null.
     */
    private void showStartupError(int resourceId) {
        Logger.info(TAG, "startupError sgp_title_activity_layout");

        setContentView(R.layout.sgp_title_activity_layout);
        optionsMenuEnabled = false;
        String backColor = settings.getTitleBackColor();
        if (!TextUtils.isEmpty(backColor)) {
            RelativeLayout layout = (RelativeLayout)findViewById(R.id.sgpTitleBase);
            layout.setBackgroundColor(Color.parseColor(backColor));
        }
        ImageView titleImageView = (ImageView)findViewById(R.id.sgpTitleImageView);
        titleImageView.setVisibility(View.GONE);

        DialogHelper.showAlert(self, new ButtonListener() {
            public void onClick(int which) {
                exitApp2();
            }
        }, self.getString(resourceId));
    }


    /**
     * 画面遷移用の補助メソッド
     */
    private void showPlayNewView(int fromtop) {
        Logger.info(TAG, "playNew viewNo = " + fromtop);
        Logger.info(TAG, "playNew sgp_first_activity_layout");

        // Each call inflates a fresh layout, so the listeners below attach to new views and no
        // earlier listener survives.
        setContentView(R.layout.sgp_first_activity_layout);

        optionsMenuEnabled = true;

        try {
            // viewIds and viewFiles are parallel arrays: entry s names the drawable for view s,
            // and an empty or null name hides that view. Both arrays must keep the same order and
            // length.
            int viewIds[] = {
                    R.id.sgpFirstInfo,
                    R.id.sgpFirstBtnApps,
                    R.id.sgpFirstBtnMovie,
                    R.id.sgpFirstBtnTop,
                    R.id.sgpFirstBtnMypage };

            String viewFiles[] = {
                    settings.getInfoImage(),
                    settings.getAppsButtonImage(),
                    settings.getMovieButtonImage(),
                    settings.getTopButtonImage(),
                    settings.getMypageButtonImage() };

            String backColor = settings.getFirstBackColor();
            if (backColor != null) {
                RelativeLayout layout = (RelativeLayout)findViewById(R.id.sgpFirstBase);
                layout.setBackgroundColor(Color.parseColor(backColor));
            }

            // いつものView設定

            for (int s = 0; s < viewIds.length; s++) {
                ImageView iv = (ImageView)findViewById(viewIds[s]);
                if (viewFiles[s] != null && viewFiles[s].length() > 0) {
                    iv.setImageDrawable(settings.getDrawable(viewFiles[s]));
                } else {
                    iv.setVisibility(View.GONE);
                    iv.invalidate();
                }
            }

            // メニューモード設定
            menuMode = 0;

            // Sets mode 4 and stores the mypage URL as the start URL, so that after a successful
            // play showWebView loads that page instead of the app URL.
            ImageButton btnMypage = (ImageButton)findViewById(R.id.sgpFirstBtnMypage);
            btnMypage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (menuMode == 0) {
                        menuMode = 4;

                        setContentView(R.layout.sgp_wait_activity_layout);
                        ImageView waitImageView = (ImageView)self.findViewById(R.id.sgpWaitImageView);
                        String viewFile = settings.getInfoImage();
                        if (viewFile != null && viewFile.length() > 0) {
                            waitImageView.setImageDrawable(settings.getDrawable(viewFile));
                        } else {
                            waitImageView.setVisibility(View.GONE);
                        }
                        waitImageView.invalidate();
                        optionsMenuEnabled = false;

                        showWaitView();
                        String url = settings.getMypageUrl() + app.getQueryString("?");

                        app.setStartUrl(url);
                        String term = app.getTermId();
                        gameStartManager.startPlay(startListener, term, app.getAuthCode(), null, null);
                    }
                }
            });

            ImageButton btnTop = (ImageButton)findViewById(R.id.sgpFirstBtnTop);
            // Mode 5 plays with the stored auth code. The start URL stays as continueStartup set
            // it.
            btnTop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (menuMode == 0) {
                        menuMode = 5;

                        showWaitView();
                        Logger.debug(TAG, "ゲームスタート 738");

                        String termVal = app.getTermId();
                        Logger.debug(TAG, "ゲームスタート term = " + termVal);
                        gameStartManager.startPlay(startListener, termVal, app.getAuthCode(), null, null);
                    }
                }
            });

            ImageButton btnApps = (ImageButton)findViewById(R.id.sgpFirstBtnApps);

            btnApps.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the configured apps URL in another app with NO_HISTORY. A bad URL or a
                    // missing handler is caught and reported only in debug builds.
                    if (menuMode == 0) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(settings.getAppsUrl()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            self.startActivity(intent);
                        } catch (Exception e) {
                            if (settings.isDebug()) {
                                showMessage("SgpWebviewActivity.playNew: error :" + e.getMessage());
                            }
                        }
                    }
                }
            });

            ImageButton btnMovie = (ImageButton)findViewById(R.id.sgpFirstBtnMovie);

            btnMovie.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (menuMode == 0) {
                        // Started with startActivity, not for a result, so this launch never calls
                        // onActivityResult. The "request_code" extra only goes to the movie
                        // activity.
                        Intent intent = new Intent(SgpWebviewActivity.this, SgpMovieActivity.class);
                        intent.putExtra("request_code", 1);
                        startActivity(intent);
                    }
                }

            });

            LoginButton facebookButton = (LoginButton)findViewById(R.id.sgpFirstBtnFacebook);

            // The button is only set up when Facebook is enabled, which is also the only case in
            // which callbackManager exists.
            if (settings.isFacebookEnabled()) {

                //ビルトイン
                facebookButton.setReadPermissions("user_friends");
                facebookButton.registerCallback(callbackManager, new FacebookCallback() {

                    @Override
                    public void onSuccess(Object o) {
                        AccessToken accessToken = ((LoginResult)o).getAccessToken();
                        String userId = accessToken.getUserId();
                        app.setFacebookUserId(userId);
                        // Mode 6 is neither 1 nor 2, so a Facebook login from this screen never
                        // reports a new user through notifyAdManagerPlay.
                        menuMode = 6;

                        String term = app.getTermId();
                        Logger.info(TAG, "ゲームスタート FB term = " + term);
                        gameStartManager.startPlayContinue(facebookListener, term, app.getAuthCode(), app.getFacebookUserId(), app.getFacebookProvider(), true);
                    }

                    @Override
                    public void onCancel() {
                        Logger.info(TAG, "onCancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Logger.error(TAG, "onError");
                    }
                });
            }
            else {
                facebookButton.setVisibility(View.GONE);
                facebookButton.invalidate();
            }

            // The bottom margin is the display height times the rate, cut to an int. For example,
            // 1920 × 0.05 gives 96 px. It goes on the Facebook button when that button is enabled
            // and pinned to the parent bottom, and on the apps button otherwise.
            float bottomMarginRate = settings.getBottomMarginRate();

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)facebookButton.getLayoutParams();
            // getRules returns an array indexed by verb. A nonzero ALIGN_PARENT_BOTTOM entry means
            // that rule is set in the layout.
            int rules[] = lp.getRules();
            if (settings.isFacebookEnabled() && rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0) {

                Logger.info(TAG, String.format("Facebook連携有 且つ Facebookのログインボタンが最下部の場合: %s : %s", rules[RelativeLayout.ALIGN_PARENT_BOTTOM], (int)(SgpImageUtil.getDispHeight(self) * bottomMarginRate)));
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)facebookButton.getLayoutParams();
                mlp.bottomMargin = (int)(SgpImageUtil.getDispHeight(self) * bottomMarginRate);
                facebookButton.invalidate();
            }
            else {

                Logger.info(TAG, String.format("Facebook連携無 又は Facebook連携有でFacebookログインボタンが最下部で無い場合: %s : %s", rules[RelativeLayout.ALIGN_PARENT_BOTTOM], (int) (SgpImageUtil.getDispHeight(self) * bottomMarginRate)));
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)btnApps.getLayoutParams();
                mlp.bottomMargin = (int)(SgpImageUtil.getDispHeight(self) * bottomMarginRate);
                btnApps.invalidate();
            }

        } catch (Exception e) {
            if (settings.isDebug()) {
                showMessage("SgpWebviewActivity.playNew: error :" + e.getMessage());
            }
        }
    }


    /**
     * Shown when no play has started yet: for a new user, and when a play callback returns an
     * empty token. Its new-play button starts without an auth code.
     */
    private void showFirst2View() {
        Logger.info(TAG, "viewTitle2 sgp_first2_activity_layout");

        setContentView(R.layout.sgp_first2_activity_layout);
        optionsMenuEnabled = true;

        try {
            int viewIds[] = {
                    R.id.sgpFirst2Info,
                    R.id.sgpFirst2BtnMovie,
                    R.id.sgpFirst2BtnFFT,
                    R.id.sgpFirst2BtnApps };

            String viewFiles[] = {
                    settings.getInfoImage(),
                    settings.getMovieButtonImage(),
                    settings.getFftButtonImage(),
                    settings.getFirst2AppsButtonImage() }; // アプリボタン

            String backColor = settings.getFirstBackColor();
            if (backColor != null) {
                RelativeLayout layout = (RelativeLayout)findViewById(R.id.sgpFirst2Base);
                layout.setBackgroundColor(Color.parseColor(backColor));
            }
            for (int s=0; s<viewIds.length; s++) {
                ImageView imageView = (ImageView)findViewById(viewIds[s]);
                if (viewFiles[s] != null && viewFiles[s].length() > 0) {
                    imageView.setImageDrawable(settings.getDrawable(viewFiles[s]));
                }
                else {
                    imageView.setVisibility(View.GONE);
                    imageView.invalidate();
                }
            }

            menuMode = 0;

            ImageButton imgButton = (ImageButton)findViewById(R.id.sgpFirst2BtnFFT);

            imgButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(menuMode == 0) {
                        // Mode 1 marks a new play, so startListener reports a new user to the
                        // analytics manager on success.
                        menuMode = 1;
                        showWaitView();
                        Logger.debug(TAG, "ゲームスタート 新規 button 0");
                        String term = app.getTermId();
                        Logger.debug(TAG, "ゲームスタート term = " + term);
                        // All four optional values passed to startPlay are null except the term
                        // ID.
                        gameStartManager.startPlay(startListener, term, null, null, null);
                    }
                }
            });

            ImageButton movieButton = (ImageButton)findViewById(R.id.sgpFirst2BtnMovie);

            movieButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (menuMode == 0) {
                        Intent intent = new Intent(SgpWebviewActivity.this, SgpMovieActivity.class);
                        intent.putExtra("request_code", 1);
                        startActivity(intent);
                    }
                }
            });

            ImageButton btnApps = (ImageButton)findViewById(R.id.sgpFirst2BtnApps);

            btnApps.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (menuMode == 0) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(settings.getAppsUrl()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            self.startActivity(intent);
                        } catch (Exception e) {
                            if (settings.isDebug()) {
                                showMessage("SgpWebviewActivity.playNew: error :" + e.getMessage());
                            }
                        }
                    }
                }
            });

            LoginButton facebookButton = (LoginButton)findViewById(R.id.sgpFirst2BtnFacebook);

            if (settings.isFacebookEnabled()) {

                //ビルトイン
                facebookButton.setReadPermissions("user_friends");
                facebookButton.registerCallback(callbackManager, new FacebookCallback() {

                    @Override
                    public void onSuccess(Object o) {
                        AccessToken accessToken = ((LoginResult)o).getAccessToken();
                        String userId = accessToken.getUserId();
                        app.setFacebookUserId(userId);
                        // Mode 2 marks a Facebook login from this screen as a new play for
                        // notifyAdManagerPlay.
                        menuMode = 2;

                        String term = app.getTermId();
                        Logger.info(TAG, "ゲームスタート FB term = " + term);
                        gameStartManager.startPlayContinue(facebookListener, term, app.getAuthCode(), app.getFacebookUserId(), app.getFacebookProvider(), true);
                    }

                    @Override
                    public void onCancel() {
                        Logger.info(TAG, "onCancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Logger.error(TAG, "onError");
                    }
                });
            }
            else {
                facebookButton.setVisibility(View.GONE);
                facebookButton.invalidate();
            }

            float bottomMarginRate = settings.getBottomMarginRate();

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)facebookButton.getLayoutParams();
            int rules[] = lp.getRules();
            // Unlike showPlayNewView, there is no else branch: with Facebook disabled or not
            // pinned to the bottom, no margin is set.
            if (settings.isFacebookEnabled() && rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0) {

                logInfo(String.format("Facebook連携有 且つ Facebookのログインボタンが最下部の場合: %s : %s", rules[RelativeLayout.ALIGN_PARENT_BOTTOM], (int)(SgpImageUtil.getDispHeight(self) * bottomMarginRate)));
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)facebookButton.getLayoutParams();
                mlp.bottomMargin = (int)(SgpImageUtil.getDispHeight(self) * bottomMarginRate);
                facebookButton.invalidate();
            }

        } catch (Exception e) {
            if (settings.isDebug()) {
                showMessage("SgpWebviewActivity.playNew: error :" + e.getMessage());
            }
        }
    }
    /**
     * Shows the wait layout with its image hidden. It does not change optionsMenuEnabled.
     */
    private void showWaitView() {
        setContentView(R.layout.sgp_wait_activity_layout);
        ImageView imageView = (ImageView)findViewById(R.id.sgpWaitImageView);
        imageView.setVisibility(View.GONE);
        imageView.invalidate();
    }
    /**
     * 画面遷移用の補助メソッド
     * ゲーム画面のWebViewを表示してURLを読み込む
     */
    private void showWebView() {
        try {
            // Clears the menu lock and marks the start as begun before anything can fail.
            menuMode = 0; //メニューモードを初期値に戻す
            app.beginStart();

            String url = app.getStartUrl();
            // For example, with no stored start URL and an empty start version, the plain app URL
            // is used; with any version set, the app's query string built with "?" is appended.
            // The chosen URL is stored back so later code reads the same value.
            if (url == null || url.length() == 0) {
                if (settings.getGameStartVersion().length() == 0) {
                    url = settings.getAppUrl();
                } else {
                    url = settings.getAppUrl() + app.getQueryString("?");
                }
            }
            app.setStartUrl(url);

            setContentView(R.layout.sgp_webview_activity_layout);
            optionsMenuEnabled = false;

            webView = (SgpWebView)findViewById(R.id.sgpWebView);
            if (webView == null) {
                // Exits when the layout holds no view with this ID.
                exitApp2();
            } else {
                app.setWebView(webView);
                // The activity is attached before the first load so the view can reach it while
                // loading.
                webView.attachActivity(this);

                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.loadAppUrl(url);
            }
        } catch (Exception e) {
            if (settings.isDebug()) {
                showMessage("SgpWebviewActivity.playContinue: error :" + e.getMessage());
            }
        }
    }

    /**
     * ゲーム開始要求のレスポンス処理
     */
    private SgpPlay.PlayCallback startListener = new SgpPlay.PlayCallback() {

        // An empty token shows the first2 menu. A positive play-limit count shows error 98 and
        // exits without saving anything. Otherwise a new user is reported for modes 1 and 2, the
        // auth is saved, the analytics manager connects, and the web view opens.
        @Override
        public void onSuccess(String termId, String gameToken, String googleId, String facebookId){
            try {
                if (gameToken == null || gameToken.length() == 0) {
                    showFirst2View();
                } else {

                    if (app.getLimitPlayCount() > 0) {
                        showErrorCode(98);
                    } else {
                        if (menuMode == 1 || menuMode == 2) {
                            Logger.info(TAG, "new Play");
                            if (app.getAnalyticsManager() != null) {
                                Logger.info(TAG, "call AdManager");
                                app.getAnalyticsManager().installNewUser((SgpWebviewActivity) self, gameToken);
                            }
                        }

                        app.saveAuth(gameToken, googleId, facebookId);

                        // Tapjoy接続
                        if (app.getAnalyticsManager() != null) {
                            Logger.debug(TAG, "GameStartボタンタップ時のTapjoy接続");
                            app.getAnalyticsManager().connectTapjoy();
                            Logger.debug(TAG, "to connectTapjoy");
                        }

                        showWebView();
                    }
                }
            } catch (Exception e) {
                if (settings.isDebug()) {
                    showMessage("SgpWebviewActivity->OnStartFinishedListener.onStart: error :" + e.getMessage());
                }
            }
        }

        @Override
        public void onError(int errorCode) {
            // Resetting the mode first lets the menu buttons work again after the dialog.
            menuMode = 0; //メニューモードを初期値に戻す
            if(errorCode == 555) {
                // Code 555 opens the web view anyway, using the auth data already stored.
                showWebView();
            } else {
                // Runs the menu error path, so the dialog button can rerun continueStartup and the
                // pending start is cancelled.
                showErrorView("GS", errorCode, true, false);//うまくいかなかったときは戻れるように
            }
        }
    };

    /**
     * Facebookボタンのレスポンス処理
     */
    private SgpPlay.PlayCallback facebookListener = new SgpPlay.PlayCallback() {

        @Override
        public void onSuccess(String termId, String gameToken, String googleId, String facebookId){
            // The token is logged only as "null" or "***".
            Logger.error(TAG, "OnStartFinishedListener onStart authCode = " + (gameToken == null ? "null" : "***") + " ");
            try {
                // A positive play-limit count stops the flow with error 98 before any auth is
                // saved.
                if (gameToken != null && gameToken.length() != 0) {
                    if (app.getLimitPlayCount() > 0) {
                        showErrorCode(98);
                        return;
                    }

                    if (app.getAuthCode() != null && app.getAuthCode().length() != 0) {
                        // 既にAuthCodeが存在する状態で前回と同じか比較

                        if (app.getAuthCode() != null && app.getAuthCode().compareTo(gameToken) == 0) {
                            settings.log(getClass().getSimpleName(), "*****既存AuthCodeあり：AuthCode変更なし*****");
                            // 既にAuthCodeが存在&一致の場合
                            notifyAdManagerPlay(gameToken);

                            app.saveAuth(gameToken, googleId, facebookId);

                            // Tapjoy接続
                            if (app.getAnalyticsManager() != null) {
                                self.getSettings().log("SgpWebviewActivity", "Facebook連携:ローカルAuth同じのTapjoy接続");
                                app.getAnalyticsManager().connectTapjoy();
                            }

                            showWebView();
                            return;
                        } else {
                            // 既にAuthCodeが存在＆不一致の場合

                            settings.log(getClass().getSimpleName(), "*****既存AuthCodeあり：AuthCode変更あり*****");

                            // 確認ダイアログを出す
                            DialogHelper.showConfirm(self, new ButtonListener() {
                                @Override
                                public void onClick(int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        notifyAdManagerPlay(gameToken);

                                        app.saveAuth(gameToken, googleId, facebookId);

                                        // Tapjoy接続
                                        if (app.getAnalyticsManager() != null) {
                                            self.getSettings().log("SgpWebviewActivity", "Facebook連携:Auth不一致時のTapjoy接続");
                                            app.getAnalyticsManager().connectTapjoy();
                                        }

                                        showWebView();
                                    } else {
                                        logOutFacebook();
                                    }
                                }
                            }, self.getString(R.string.SGP_MSG_CONFIRM_FACEBOOK), self.getString(R.string.SGP_TITLE_CONFIRM_FACEBOOK));
                        }
                    } else {
                        // 既にAuthCodeが存在しない場合
                        settings.log(getClass().getSimpleName(), "*****既存AuthCodeなし*****");

                        notifyAdManagerPlay(gameToken);

                        app.saveAuth(gameToken, googleId, facebookId);

                        // Tapjoy接続
                        if (app.getAnalyticsManager() != null) {
                            Logger.info(TAG, "Facebook連携:ローカルAuth無しのTapjoy接続");
                            app.getAnalyticsManager().connectTapjoy();
                        }

                        showWebView();
                    }
                } else {
                    // An empty token from the Facebook flow falls back to the first2 menu.
                    showFirst2View();
                }
            } catch (Exception e) {
                if (settings.isDebug()) {
                    showMessage("SgpWebviewActivity->OnStartFinishedListener.onStart(Facebook): error :" + e.getMessage());
                }
            }
        }

        @Override
        public void onError(int errorCode) {
            // 555 opens the web view. 404 means no account is tied to the Facebook login: it is
            // linked to the stored auth code when one exists, and a new user is created otherwise.
            // Both requests report back to this same listener.
            Logger.error(TAG,"FB onError status = " + errorCode);
            if(errorCode == 555) {
                menuMode = 0; //メニューモードを初期値に戻す
                showWebView();
            }
            // 404の場合はFacebook連携で紐付けまたは新規作成
            else if (errorCode == HttpURLConnection.HTTP_NOT_FOUND){
                if(app.getAuthCode() != null && app.getAuthCode().length() != 0){
                    Logger.warn(TAG, "*****既存AuthCodeあり：Facebook連携で紐付け*****");

                    gameStartManager.linkAccount(facebookListener, app.getTermId(), app.getAuthCode(), null, app.getFacebookProvider());

                }else{
                    Logger.warn(TAG, "*****既存AuthCodeなし：Facebook連携でユーザ新規作成*****");

                    gameStartManager.startPlay(facebookListener, app.getTermId(), null, null, app.getFacebookProvider());
                }
            } else {
                // Logs out first, which also resets menuMode to 0. shouldLogout stops error 433
                // from starting OAuth.
                logOutFacebook();
                showErrorView("GS", errorCode, true, true);
            }
        }
    };


    /**
     * 新規プレイの場合のみAdManagerに通知する
     */
    private void notifyAdManagerPlay(String authCode) {
        // Only modes 1 and 2 count as a new play, so Facebook logins from the first screen (mode
        // 6) are never reported.
        if (menuMode == 1 || menuMode == 2) {
            self.logInfo("new Play");
            if (app.getAnalyticsManager() != null) {
                self.logInfo("call AdManager");
                app.getAnalyticsManager().installNewUser((SgpWebviewActivity) self, authCode);
            }
        }
    }
}
