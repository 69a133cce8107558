/*
 * Hosts the game's web pages inside a WebView and drives the native chrome around them: a footer
 * bar and an optional header bar of navigation buttons, a loading progress view, a 30-second
 * load-timeout watchdog, and error retry. attachActivity must be called once before loading; it
 * reads URL lists from the activity config, sizes the bars, and installs the page, script and
 * long-press handlers. Each page start then updates bar visibility, button state, screen wake lock
 * and receipt handling, and arms the timeout that a background task polls. Page script talks to
 * native code through alert and confirm strings routed to GameBridge, and loads go through
 * loadAppUrl, which checks connectivity and can run billing recovery first.
 */
package com.solrodex.sgp.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solrodex.sgp.R;
import com.solrodex.sgp.ServerRequest;
import com.solrodex.sgp.SgpSettings;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.billing.SgpBillingRecovery;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.common.GameBridge;
import com.solrodex.sgp.common.WebViewAppNavigationButtonManager;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpVersionUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SgpWebView extends WebView {

    private static final String TAG = SgpWebView.class.getSimpleName();

    /**
     * Set by attachActivity; nearly every method dereferences it, so none may run before that
     * call.
     */
    private SgpWebviewActivity activity = null;
    /**
     * Created at the end of attachActivity's setup; the alert and confirm handlers call into it
     * for account, billing, sound, clipboard and movie commands.
     */
    public GameBridge gameBridge = null;

    /**
     * Index 0 holds the footer bar's manager and index 1 the header bar's; slot 1 stays null when
     * the config has no header layout, and several methods test it to decide whether a header
     * exists.
     */
    private WebViewAppNavigationButtonManager[] navigationButtonManagers = null;
    /**
     * Row 0 lists the footer's hide patterns and row 1 the header's, matching the type argument of
     * isNavigationHiddenUrl.
     */
    private String[][] navigationHiddenUrls = null;
    private String[] navigationDisabledUrls = null;
    private String[] saveImageUrls = null;
    private String[] noTitleUrls = null;
    private String[] receiptUrls = null;
    private String[] wakeLockUrls = null;
    private Context appContext = null;
    /**
     * Set by handleReceiptUrl to the page that matched; the billing recovery callback reads it to
     * decide whether to reload, then resets it to null.
     */
    private String currentUrl = null;
    /**
     * Set after a billing-recovery reload so that the next plain loadAppUrl call for that same URL
     * is dropped once.
     */
    private String pendingUrl = null;
    // The page that last failed to load; failing again, it is reloaded only when the user asks.
    private String failedUrl = null;
    /**
     * Set just before the billing-recovery loadUrl so that the receipt hook fired by that page's
     * start does not start a second recovery.
     */
    private Boolean skipNextLoad = false;
    private AlertDialog reloadDialog = null;
    /**
     * Non-null while a timeout watcher is running; startLoadingTimer starts one only when this is
     * null, and showReloadDialog clears it when the watcher ends.
     */
    private LoadingTimerTask loadingTimerTask = null;
    /**
     * Wall-clock deadline in milliseconds for the current load; 0 means no timeout is armed, and
     * the watcher stops without a dialog when it sees 0.
     */
    private long timeoutMillis = 0;
    /**
     * Lets the anonymous dialog listener in showReloadDialog reach this view to reload it.
     */
    private SgpWebView selfView = null;
    private boolean clearHistoryPending = false;
    private ArrayList<String> historyStack = new ArrayList<String>();
    /**
     * Extra margin reserved for each bar: index 0 is the footer's bottom margin, index 1 the
     * header's top margin, both computed from button heights in attachActivity.
     */
    private int[] navigationMargins = { 0, 0 };

    public SgpWebView(final Context context) {
        super(context);
        this.appContext = context.getApplicationContext();
        this.selfView = this;
    }

    public SgpWebView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.appContext = context.getApplicationContext();
        this.selfView = this;
    }

    public SgpWebView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.appContext = context.getApplicationContext();
        this.selfView = this;
    }

    /**
     * Always looks up the footer's button row (navibutton_layout), whatever bar is meant, and
     * toggles the child at index; a missing row or an index past the child count throws.
     */
    private void setNavigationButtonEnabled(final int index, final boolean enabled) {
        final int btnId = this.activity.getConfig().getResourceId("navibutton_layout", "id");
        final LinearLayout buttonLayout = (LinearLayout) this.activity.findViewById(btnId);
        final ImageButton button = (ImageButton) buttonLayout.getChildAt(index);
        button.setEnabled(enabled);
    }

    /**
     * 読み込みタイムアウト時に再読み込み確認ダイアログを表示します。
     * @param reload  true:タイムアウトした
     */
    private synchronized void showReloadDialog(final boolean reload){
        // Runs on the UI thread from the watcher's onPostExecute or from the error handler; the
        // null check keeps a second dialog from stacking on one already shown, and Retry reloads
        // the current page.
        if(reload && this.reloadDialog == null) {
            final String[] buttons = {
                    activity.getApplicationContext().getString(R.string.SGP_CAPTION_RERTY),
                    activity.getApplicationContext().getResources().getString(android.R.string.cancel)
            };
            String message = this.activity.getString(R.string.SGP_MSG_CONFIRM_WEBVIEW_RELOAD);
            this.reloadDialog = DialogHelper.showConfirmDialog(
                    this.activity,
                    new DialogHelper.ButtonListener() {
                        @Override
                        public void onClick(final int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                try {
                                    selfView.reload();
                                } catch (Exception e) {
                                }
                            }

                        }
                    },
                    message, null, buttons);
        }

        // Cleared even when no dialog is shown, so the next startLoadingTimer call can start a
        // fresh watcher.
        this.loadingTimerTask = null;
    }

    /**
     * ナビゲーションバーの表示を切り替えます。
     * @param hidden	true:非表示
     * @param type		0:F 1:H
     */
    private void setNavigationBarHidden(final boolean hidden, final int type) {
        // Type 0 is the footer and moves this view's bottom margin, type 1 is the header and moves
        // its top margin; hiding sets the margin to 0, showing restores the width stored in
        // navigationMargins so the page is not covered by the bar.
        final LinearLayout layout;
        if (type == 0){
            layout = (LinearLayout) this.activity.findViewById(R.id.sgpWebviewNavigationbarF);
        }
        else{
            layout = (LinearLayout) this.activity.findViewById(R.id.sgpWebviewNavigationbarH);
        }

        if (layout != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.getLayoutParams();
            if (hidden) {
                layout.setVisibility(View.GONE);
                if(type == 0){
                    lp.bottomMargin = 0;
                }else{
                    lp.topMargin = 0;
                }
            } else {
                layout.setVisibility(View.VISIBLE);
                layout.invalidate();
                if(type == 0){
                    lp.bottomMargin = navigationMargins[0];
                }else{
                    lp.topMargin = navigationMargins[1];
                }
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private boolean isNavigationHiddenUrl(String url, int type) {
        boolean hidden = false;

        Logger.debug(TAG, "checkUrl url = " + url);
        if(url.indexOf("data:") == 0){
            return hidden;
        }

        URL parsedUrl = null;
        // Only the header, or the footer when footer navigation is enabled, reaches the menu-URL
        // checks and gets a parsed URL.
        if (type != 1 && (type != 0 || !this.activity.getConfig().isFooterNavigationEnabled())) {
            parsedUrl = null;
        } else {
            if (activity.getConfig().getMenuUrl().length() != 0) {
                // Records the page in the activity's data store as a side effect of the visibility
                // check on each page start.
                activity.getDataStore().setCurrentUrl(url);
                try {
                    parsedUrl = new URL(url);
                } catch (MalformedURLException e) {
                    this.activity.getConfig().logError(TAG, e.getMessage());
                    return hidden;
                }
                String query = "?" + parsedUrl.getQuery();
                if(url.replace(query, "").compareTo(activity.getConfig().getNavigationHiddenPageUrl()) == 0) {
                    return true;
                }
            }else{
                final String hiddenUrl = activity.getConfig().getValue("GS_MENU_HIDE");
                if(hiddenUrl == null || hiddenUrl.toLowerCase().compareTo("true") != 0) {
                    hidden = false;
                }else{
                    hidden = true;
                }
                return hidden;
            }
        }

        if(navigationHiddenUrls[type] != null && navigationHiddenUrls[type].length > 0){
            hidden = false;
            for (int i = 0; i < navigationHiddenUrls[type].length; i++) {
                // An entry "key=value" matches when the query has that key and one of its
                // underscore-separated values equals value: entry "page=3" matches "?a=1&page=2_3"
                // because "2_3" splits into "2" and "3". Entries without '=' after the first
                // character match as a substring of the whole URL.
                if (navigationHiddenUrls[type][i].indexOf('=') > 0) {
                    final String[] keyValue = navigationHiddenUrls[type][i].split("=");
                    String[] ids = null;
                    if(parsedUrl.getQuery() != null) {
                        final String[] params = parsedUrl.getQuery().split("&");
                        for (int j = 0; j < params.length; j++) {
                            if (params[j].indexOf(keyValue[0] + "=") == 0) {
                                ids = params[j].split("=")[1].split("_");
                                break;
                            }
                        }
                    }
                    if (ids != null) {
                        for (int j = 0; j < ids.length; j++) {
                            if (ids[j].compareTo(keyValue[1]) == 0) {
                                hidden = true;
                                break;
                            }
                        }
                    }
                    if (hidden) {
                        break;
                    }
                }else if (url.indexOf(navigationHiddenUrls[type][i]) >= 0 ){
                    hidden = true;
                    break;
                }
            }
        }
        return hidden;
    }

    /**
     * A URL containing any configured wake-lock entry keeps the screen on; any other URL releases
     * it, so the setting follows the current page. data: URLs leave the previous state alone.
     */
    private void applyWakeLockForUrl(final String url){
        if(url.indexOf("data:") == 0){
            return;
        }
        if(wakeLockUrls != null && wakeLockUrls.length > 0){
            for(int i = 0; i < wakeLockUrls.length; i++) {
                if(url.indexOf(wakeLockUrls[i]) >= 0) {
                    activity.keepScreenOn();
                    return;
                }
            }
        }
        activity.releaseKeepScreenOn();
    }

    /**
     * Pushes the deadline 30 seconds past now; while a reload dialog is showing the deadline is
     * cleared instead, so a running watcher ends without showing a second dialog.
     */
    private synchronized void resetTimeout(){
        if(this.reloadDialog == null) {
            Calendar c = Calendar.getInstance();
            timeoutMillis = c.getTimeInMillis() + 30000;
        }else{
            this.timeoutMillis = 0;
        }
    }

    /**
     * Synchronized with the readers on the watcher thread, so setting 0 here reliably stops the
     * current watcher.
     */
    private synchronized void clearTimeout(){
        this.timeoutMillis = 0;
    }

    private synchronized long getTimeoutDeadline(){
        return this.timeoutMillis;
    }

    /**
     * Dismiss failures are ignored and the reference is cleared anyway, so a later timeout can
     * show a new dialog.
     */
    private void dismissReloadDialog() {
        if (this.reloadDialog != null) {
            try {
                this.reloadDialog.dismiss();
            } catch (Exception e) {
            }
            this.reloadDialog = null;
        }
    }

    private void resetLoadingState(){
        clearTimeout();
        dismissReloadDialog();
    }

    /**
     * The deadline is refreshed on every call, but a new watcher starts only when none is running;
     * back-to-back page starts therefore extend the running watcher's deadline instead of adding
     * threads.
     */
    private void startLoadingTimer(){
        resetTimeout();
        if (this.loadingTimerTask == null) {
            dismissReloadDialog();

            this.loadingTimerTask = new LoadingTimerTask();
            this.loadingTimerTask.execute();
        }
    }

    private void onUrlFinished(final String url){

    }

    private void onPageReady(){

    }

	/**
	 * 通信をフックメソッド
	 * @param url
	 */
    private void handleReceiptUrl(final String url) {
        // Records the page as currentUrl and treats it as a receipt page when it starts with the
        // configured receipt URL or contains any send_receipt_urls entry; a match reloads it
        // through loadAppUrl with receipt handling on.
        boolean isMatched = false;
        if(url.indexOf("data:") == 0){
            return;
        }
        this.currentUrl = url;
        if (url.indexOf(activity.getConfig().getReceiptUrl()) == 0) {
            isMatched = true;
        } else if (receiptUrls != null && receiptUrls.length > 0) {
            for (int i = 0; i < receiptUrls.length; i++) {
                if (url.indexOf(receiptUrls[i]) >= 0) {
                    isMatched = true;
                    break;
                }
            }
        }

		// 通信前後処理を行います。
        if (isMatched) {
            // The first match with no Intent stored in the data store, when the launch intent
            // carries a "from" extra, stores that intent and returns without reloading; later
            // matches find it stored and go on to the reload.
            Intent intent = (Intent) activity.getDataStore().get("Intent");
            if(intent == null){
                intent = this.activity.getIntent();
                if(intent.hasExtra("from")){
                    activity.getDataStore().put("Intent", intent);
                    String message = "Starting from FCM";
                    if (this.activity.getConfig().isDebug()){
                        Toast toast = Toast.makeText(this.appContext, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    return;
                }
            }
            loadAppUrl(url, isMatched);
        }
    }

    /**
     * Polls the shared deadline every 100 ms off the UI thread and reports whether it expired; the
     * result is shown on the UI thread through showReloadDialog.
     */
    class LoadingTimerTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Volatile because it is written on the worker thread and the field may be read from
         * elsewhere.
         */
        private volatile long deadline = 0;
        @Override
        protected Boolean doInBackground(Void... params) {
            // Ends with false as soon as the deadline reads 0, and with true once the current time
            // passes a non-zero deadline; since the deadline is re-read each pass, later
            // resetTimeout calls extend the wait.
            boolean result = false;
			deadline = 0;
			do {
				deadline = getTimeoutDeadline();
				if(deadline == 0){
					result = false;
					break;
				}
				Calendar c = Calendar.getInstance();
				long current = c.getTimeInMillis();
				if(current > deadline) {
					result = true;
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}while(true);
			// Re-reads the deadline after the loop so that a load that finished just as time ran
			// out does not raise the retry dialog.
			deadline = getTimeoutDeadline();
			if(deadline == 0){
				result = false;
			}
            return Boolean.valueOf(result);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            showReloadDialog(result.booleanValue());
        }
    }

	/**
	 * WEBViewの初期化処理を行います。
	 * 
	 * @param activity WebViewのルートとなるアクティビティ
	 */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public void attachActivity(final SgpWebviewActivity activity) {
        // Exceptions in this block are only logged, and setup then continues with the margins and
        // the client handlers below.
        try {
            this.activity = activity;

            // Each list is read only when still null, so a repeated attach keeps the lists already
            // loaded.
            if(navigationHiddenUrls == null){
                navigationHiddenUrls =  new String[2][];
                navigationHiddenUrls[0] = this.activity.getConfig().getStringArray("navigationbar_hidden_urls");
                navigationHiddenUrls[1] = this.activity.getConfig().getStringArray("navigationbar_hidden_urls_h");
            }

            if(navigationDisabledUrls == null){
                // ボタン無効タグ判定
                navigationDisabledUrls = this.activity.getConfig().getStringArray("navigationbar_disabled_urls");
            }

            if(saveImageUrls == null){
                // 画像ダウンロードボタンタグ判定
                saveImageUrls = this.activity.getConfig().getStringArray("save_image_urls");
            }

            if(noTitleUrls == null){
                noTitleUrls = this.activity.getConfig().getStringArray("no_title_urls");
            }

            if(receiptUrls == null){
                this.receiptUrls = this.activity.getConfig().getStringArray("send_receipt_urls");
            }

            if(wakeLockUrls == null){
                this.wakeLockUrls = this.activity.getConfig().getStringArray("send_wake_lock_urls");
            }

            this.setVerticalScrollbarOverlay(true);
            this.getSettings().setPluginState(WebSettings.PluginState.ON);
            this.getSettings().setJavaScriptEnabled(true);
            this.getSettings().setDomStorageEnabled(true);
            // Local Storageのディレクトリを予め指定する
            String databasePath = this.activity.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
            this		.getSettings().setDatabasePath(databasePath);
            // On Lollipop and later, mixed http content on https pages is blocked and third-party
            // cookies are accepted for this view.
            if(SgpVersionUtils.isLollipopAndOver()){
                getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(this, true);
            }

    		//PopUP抑止設定
            this		.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            // Multi WindowをOFF
            this		.getSettings().setSupportMultipleWindows(false);

            int buttonLayoutID;
            LinearLayout layout = null;
            String[] buttonSize = null;

            // ナビゲーションの数
            int layoutNum = 1;
            // A second, top bar is built only when the config provides a header layout.
            if(this.activity.getConfig().getLayoutId("navigationbar_h_layout") > 0){
                layoutNum = 2;
            }

            if(this.navigationButtonManagers == null){
                this.navigationButtonManagers = new WebViewAppNavigationButtonManager[2];
            }

            // For each bar: inflate its button manager, add it to the bar container hidden, then
            // size that bar's buttons; the bar is shown later by setNavigationBarHidden on page
            // start.
            for(int idx = 0; idx < layoutNum; idx++){
                LinearLayout buttonLayout = null;
                switch(idx){
                    case 0:{
                        int layoutId = this.activity.getConfig().getLayoutId("navigationbar_f_layout");
                        // 下側ナビゲーション
                        navigationButtonManagers[idx] = (WebViewAppNavigationButtonManager) activity.getLayoutInflater().inflate(layoutId, null);
                        navigationButtonManagers[idx].setWebView(this);
                        layout = (LinearLayout) this.activity.findViewById(R.id.sgpWebviewNavigationbarF);
                        if (layout != null) {
                            layout.addView(navigationButtonManagers[idx]);
                            layout.setVisibility(View.GONE);
                        }
                        buttonLayoutID = this.activity.getConfig().getResourceId("navibutton_layout", "id");
                        buttonSize = this.activity.getConfig().getStringArray("BUTTON_SIZE_F");
                        buttonLayout = (LinearLayout) this.activity.findViewById(buttonLayoutID);
                        buttonLayout.setGravity(Gravity.BOTTOM);
                        break;
                    }
                    case 1:{
                        int layoutId = this.activity.getConfig().getLayoutId("navigationbar_h_layout");
                        // 上側ナビゲーション
                        navigationButtonManagers[idx] = (WebViewAppNavigationButtonManager) activity.getLayoutInflater().inflate(layoutId, null);
                        navigationButtonManagers[idx].setWebView(this);
                        layout = (LinearLayout) this.activity.findViewById(R.id.sgpWebviewNavigationbarH);
                        if (layout != null) {
                            layout.addView(navigationButtonManagers[idx]);
                            layout.setVisibility(View.GONE);
                        }
                        buttonLayoutID = this.activity.getConfig().getResourceId("navibutton_h_layout", "id");
                        buttonSize = this.activity.getConfig().getStringArray("BUTTON_SIZE_H");
                        buttonLayout = (LinearLayout) this.activity.findViewById(buttonLayoutID);
                        buttonLayout.setGravity(Gravity.TOP);
                        break;
                    }
                }
                if(buttonLayout != null) {
                    int btnCount = buttonLayout.getChildCount();
                    if (btnCount > 0) {
                        int hMax = 0;
                        for(int cIndex = 0; cIndex < btnCount; cIndex++){

                            // Each button gets an equal share of the display width and a height
                            // from its configured "WxH" ratio, defaulting to 16x11. With a
                            // 1080-pixel display and 4 buttons the width is 270; "16x9" gives 9 *
                            // 16.875 = 151 after truncation, and the default gives 185.
                            float w = 16.0f;
                            float h = 11.0f;
                            if (buttonSize != null && cIndex < buttonSize.length) {
                                String[] setting = buttonSize[cIndex].split("x");
                                if (setting.length == 2) {
                                    try {
                                        w = Float.parseFloat(setting[0]);
                                        h = Float.parseFloat(setting[1]);
                                    } catch (NumberFormatException e) {
                                        w = 16;
                                    }
                                }
                            }
                            int imageWidth = SgpImageUtil.getDispWidth(this.activity) / btnCount;
                            int imageHeight = (int)(h * (imageWidth / w));
                            // 高さの最大値取得
                            hMax = hMax < imageHeight ? imageHeight : hMax;

                            // The first button's height sets the bar's margin, scaled when a
                            // margin scale is configured: 185 with scale 0.5 gives 92.
                            if(cIndex == 0){
                                // WebBrowser表示の際のマージンを作成
                                if(this.activity.getConfig().getNavigationMarginScale() != 0.0f){
                                    navigationMargins[idx] = (int)(imageHeight * this.activity.getConfig().getNavigationMarginScale());
                                }else{
                                    navigationMargins[idx] = imageHeight;
                                }
                            }
                            ImageButton btn = (ImageButton) buttonLayout.getChildAt(cIndex);
                            btn.getLayoutParams().height = imageHeight;
                            btn.getLayoutParams().width = imageWidth;
                            btn.setScaleType(ImageView.ScaleType.FIT_XY);
                            btn.invalidate();
                        }
                        // The container is as tall as the tallest button plus the row's top
                        // padding.
                        layout.getLayoutParams().height = hMax + buttonLayout.getPaddingTop();
                    }
                }
                // With two bars, the footer's first button starts disabled;
                // updateNavigationButtons also disables it on each page start, and only the
                // enable_backbutton command turns it back on.
                if(layoutNum > 1){
                    this.setNavigationButtonEnabled(0, false);
                }
            }
            this.gameBridge = new GameBridge(this.activity);
        }catch(Exception e){
            this.activity.getConfig().logError(TAG, e.getMessage());
        }

        // Reserves space for the footer, and for the header when one exists, before any page
        // loads; a later hide sets the margin back to 0.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.getLayoutParams();
        lp.bottomMargin = navigationMargins[0];
        if(navigationButtonManagers[1] != null) {
            lp.topMargin = navigationMargins[1];
        }
        this.setWebViewClient(new WebViewClient() {

			// Order matters on each page start: the watcher and dialog from the previous load are
			// cleared first, then bars, buttons, progress, wake lock and receipt handling are
			// updated, and the timeout is armed last.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.debug(TAG, "onPageStarted url = " + url);
                resetLoadingState();

                updateNavigationBars(url);

                clearHistoryPending = false;
                updateNavigationButtons(url);

				super.onPageStarted(view, url, favicon);

                LinearLayout progressLayout = (LinearLayout) activity.findViewById(R.id.sgpWebviewProgress);
				if(progressLayout != null && progressLayout.getVisibility() != View.VISIBLE){
					progressLayout.setVisibility(View.VISIBLE);
				}

                applyWakeLockForUrl(url);

                // May start billing recovery and reload this same URL; that reload's own page
                // start returns early in loadAppUrl because skipNextLoad is set.
                handleReceiptUrl(url);

                startLoadingTimer();

			}

			// Links under the configured base URL stay in this WebView; every other link is handed
			// to an external app and this view does not load it.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug(TAG, "shouldOverrideUrlLoading url = " + url);

                LinearLayout progress = (LinearLayout) activity.findViewById(R.id.sgpWebviewProgress);
				if(progress != null && progress.getVisibility() == View.VISIBLE){
					progress.setVisibility(View.GONE);
				}
				
                // When offline, loadAppUrl is called only for its no-network dialog, which offers
                // Retry or exits the app; returning false still lets the WebView attempt the load.
                if (url.indexOf(activity.getConfig().getBaseUrl()) == 0) {
					if(!SgpUtility.isNetworkConnected( SgpWebView.this.activity)){
						loadAppUrl(url);
					}
                    return false;
                } else {
					// Opens the link through a browsable VIEW intent with component and selector
					// removed, so only apps that accept browsable links are chosen, and without
					// keeping it in the back stack.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						SgpWebView.this.activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// When no app handles the link, some schemes map to a package whose store
						// details page is opened instead. For a "sol" URL containing the expected
						// host, the letters between "sol" and ':' become the package suffix:
						// "solabc:" gives "abc".
						String packageName = null;
						if(url.startsWith("kakaolink://")){
							packageName = "com.kakao.talk";
						}else if(url.startsWith("sol") && url.indexOf("://game.studio.example") > 0){
							int idx = url.indexOf(":");
							if(idx > 0) {
								try {
									packageName = "com.example.game.android." + url.substring(3, idx);
								}catch(Exception ex){
									packageName = null;
								}
							}
						}
						if(packageName != null) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id="
											+ packageName));
								intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								SgpWebView.this.activity.startActivity(intent);
							}catch(Exception ex){

							}
						}
					}catch(Exception e){

					}
                    return true;
                }
			}

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.debug(TAG, "onPageFinished url = " + url);
                // An error leaves the view invisible; it is shown again only when the load
                // finishes while the device is online.
                if (view.getVisibility() != View.VISIBLE) {
                    if (SgpUtility.isNetworkConnected(SgpWebView.this.activity)) {
                        view.setVisibility(View.VISIBLE);
                    }
                }

                onUrlFinished(url);

                resetLoadingState();

                super.onPageFinished(view, url);

                view.requestFocus(View.FOCUS_DOWN);

                LinearLayout progress = (LinearLayout) activity.findViewById(R.id.sgpWebviewProgress);
                if(progress != null && progress.getVisibility() == View.VISIBLE){
                    progress.setVisibility(View.GONE);
                }
				
				onPageReady();

                // Set by the clear_history script command and cleared on every page start, so this
                // second clear runs only if a finish arrives before another page starts.
                if(clearHistoryPending) {
                    clearHistory();
                    clearHistoryPending = false;
                }

                // A page with no title under the base URL that is not a file: URL and has no
                // no_title_urls entry after its first character is checked with a server status
                // request.
                if (view.getTitle() == null) {
                    boolean isTarget = true;
                    if (url.indexOf(activity.getConfig().getBaseUrl()) != 0) {
                        isTarget = false;
                    } else {
                        if (url.indexOf("file:") == 0) {
                            isTarget = false;
                        }
                    }
                    if (noTitleUrls != null && isTarget) {
                        for (int i = 0; i < noTitleUrls.length; i++) {
                            if (url.indexOf(noTitleUrls[i]) > 0) {
                                isTarget = false;
                                break;
                            }
                        }
                    }
                    if (isTarget) {
                        ServerRequest request = new ServerRequest(appContext);
                        activity.getConfig().logDebug(TAG, "[タイトル無しページ]" + url);
                        request.requestStatus(
                                new ServerRequest.StatusCallback() {

                                    @Override
                                    public void onStatus(int status, String result) {
                                        boolean showView = true;
                                        // A 404 shows the navigation bar, footer when footer
                                        // navigation is enabled and header otherwise, so the user
                                        // can leave the page; status 499 shows the version dialog;
                                        // every other status changes nothing.
                                        switch (status) {
                                            case HttpURLConnection.HTTP_OK:
                                                showView = true;
                                                break;
                                            case HttpURLConnection.HTTP_NOT_FOUND:
                                                showView = false;
                                                break;
                                            case 499:
                                                activity.showVersionDialog();
                                                showView = true;
                                                break;
                                            default:
                                                showView = true;
                                                break;
                                        }
                                        // 404の場合はナビゲーションバーを表示する
                                        if (!showView) {
                                            if (activity.getConfig().isFooterNavigationEnabled()) {
                                                setNavigationBarHidden(false, 0);
                                            } else {
                                                setNavigationBarHidden(false, 1);
                                            }
                                        }

                                    }
                                }, url);
                    }
                }
            }

            // This older callback acts only below Marshmallow and the newer one only from
            // Marshmallow on, so each error is handled once per device.
            @SuppressLint("DefaultLocale")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.error(TAG, "onReceivedError not M");
                if(!SgpVersionUtils.isMarshmallowAndOver()) {
                    handleReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.error(TAG, "onReceivedError LOLLIPOP");
                // Only main-frame failures count; failed images or scripts inside a page do not
                // hide the view or trigger a retry.
                if(SgpVersionUtils.isMarshmallowAndOver() && request.isForMainFrame()){
                    handleReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }

            private void handleReceivedError(WebView view, int errorCode, String description, String failingUrl){
                Logger.debug(TAG, "onReceivedError errorCode = " + errorCode + " failingUrl = " + failingUrl);
                resetLoadingState();
                SgpWebView.this.activity.logInfo(String.format(Locale.US, "errorCode:%d", errorCode));
                // The page is hidden and a navigation bar shown so the user still has controls
                // while the error stands.
                view.setVisibility(View.INVISIBLE);

                if(activity.getConfig().isFooterNavigationEnabled()){
                    setNavigationBarHidden(false, 0);
                }else{
                    setNavigationBarHidden(false, 1);
                }
                // Retries only when the description has a part after "::" that is not
                // ERR_ADDRESS_UNREACHABLE: "net::ERR_TIMED_OUT" retries, a description without
                // "::" does not. The first failure of a URL reloads it and remembers it; the same
                // URL failing next shows the reload dialog.
                String[] desc = description.split("::");

                if (desc != null && desc.length > 1
                        && !desc[1].equals("ERR_ADDRESS_UNREACHABLE")) {
                    if (failingUrl.equals(failedUrl)) {
                        showReloadDialog(true);
                    } else {
                        failedUrl = failingUrl;
                        loadAppUrl(failingUrl);
                    }
                }
            }
        });

		// Console output from the page reaches logcat only in debug builds, at the level of the
		// message; returning true keeps the WebView from logging it again.
		this.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
                if (activity.getConfig().isDebug()) {
                    if(cm.message() != null) {
                        if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                            Log.e("Web Console", cm.message());
                        } else if (cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                            Log.w("Web Console", cm.message());
                        } else {
                            Log.d("Web Console", cm.message());
                        }
                    }
                }
				return true;
			}

			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.debug(TAG, "onJsAlert message = " + message);
                // Exact strings and "prefix:" strings sent through alert() are commands for native
                // code; anything else is shown as a plain dialog. The finally block confirms the
                // JS result on every path, including exceptions, so the page's alert() call always
                // returns.
                try {
                    if (message.compareTo("regist_account") == 0) {
                        gameBridge.registAccount();
                        return true;
                    }else if (message.compareTo("change_account") == 0) {
                        gameBridge.changeAccount();
                        return true;
                    } else if (message.compareTo("start_billing") == 0) {
                        gameBridge.startBilling();
                        return true;
                    } else if (message.compareTo("sound_on") == 0) {
                        gameBridge.setSound(true);
                        return true;
                    } else if (message.compareTo("sound_off") == 0) {
                        gameBridge.setSound(false);
                        return true;
                    } else if (message.indexOf("play_bgm:") == 0) {
                        String fileName = message.substring("play_bgm:".length());
                        gameBridge.playBgm(fileName);
                        return true;
                    } else if (message.compareTo("stop_bgm") == 0) {
                        gameBridge.stopBgm();
                        return true;
                    } else if (message.indexOf("play_se:") == 0) {
                        String fileName = message.substring("play_se:".length());
                        gameBridge.playSe(fileName);
                        return true;
                    } else if (message.compareTo("stop_se") == 0) {
                        gameBridge.stopSe();
                        return true;
                    } else if (message.indexOf("to_clipboard:") == 0) {
                        String text = message.substring("to_clipboard:".length());
                        gameBridge.copyToClipboard(text);
                        return true;
                    } else if (message.compareTo("view_offer_wall") == 0) {
                        gameBridge.showOfferWall();
                        return true;
                    } else if (message.compareTo("restart") == 0) {
                        SgpWebView.this.activity.restartStartup();
                        return true;
                    } else if (message.indexOf("play_movie:") == 0) {
                        String moviePath = message.substring("play_movie:".length());
                        gameBridge.playMovie(moviePath);
                        return true;
                    }  else if (message.compareTo("clear_history") == 0) {
                        view.clearHistory();
                        clearHistoryPending = true;
                        return true;
                    } else if (message.compareTo("enable_backbutton") == 0) {
                        if(SgpWebView.this.canGoBack()) {
                            setNavigationButtonEnabled(0, true);
                        }
                        return true;
                    } else if(message.compareTo("tutorial_clear") == 0){
                        Logger.info(TAG, "JS_SEND_AJUST_EVENT");
                        gameBridge.sendTutorialClearEvent();
                        return true;
                    }else if (message.indexOf("growth_push_entry_tag") >= 0){
                        Logger.debug(TAG, "JS_GROW_ENTRY_TAG");
                        return true;
                    }
                    // Messages not starting with "SGP", or equal to "SGP" alone, are ordinary
                    // alerts shown in a native dialog.
                    if (message.indexOf("SGP") != 0 || message.length() <= "SGP".length()) {
                        new AlertDialog.Builder(SgpWebView.this.activity)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok,
                                        new AlertDialog.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).create()
                                .show();
                        return true;
                    }
                    // Skips "SGP" and one separator character: "SGP:goToTop" gives "goToTop",
                    // which shows the top view; other commands are accepted and ignored.
                    String cmd = message.substring("SGP".length() + 1);
                    if(cmd.indexOf("goToTop") >= 0){
                        Logger.debug(TAG, "showTopView");
                        SgpWebView.this.activity.showTopView();
                    }
                    return true;
                }finally{
                    result.confirm();
                }
			}
				
			// get_sound answers at once, confirm when sound is on and cancel when it is off or no
			// bridge exists; any other message waits for the user's OK or Cancel in a native
			// dialog.
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
                Logger.debug(TAG, "onJsConfirm message = " + message);
                // 応答処理に到達する前に例外が発生した場合のみキャンセルする
                boolean handled = false;
				// handled is set before any reply is sent, so the finally block cancels the result
				// only when an exception came before a reply, and never answers a result twice.
				try{
					if (message.compareTo("get_sound") == 0) {
						boolean confirm = false;
						if (gameBridge != null) {
							confirm = gameBridge.getSound();
						}
						handled = true;
						if (confirm) {
							result.confirm();
						} else {
							result.cancel();
						}
					} else {
						handled = true;
						new AlertDialog.Builder(SgpWebView.this.activity)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok,
										new AlertDialog.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												result.confirm();
											}
										})
								.setNegativeButton(android.R.string.cancel,
										new AlertDialog.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												result.cancel();
											}
										})
								.create()
								.show();
					}
					return true;
				}finally{
					if(!handled){
						result.cancel();
					}
				}
			}

		});

        this.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // A long press on an image whose URL contains a save_image_urls entry after its
                // first character offers to save it; any other long press opens the options menu
                // when the footer bar is visible.
                boolean isSaveTarget = false;
				String url = null;
                if(!SgpWebView.this.activity.getConfig().isImageSaveDisabled()) {
                    WebView wv = (WebView) view;
                    HitTestResult result = wv.getHitTestResult();

                    if (result != null) {
                        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
							url = result.getExtra();
                            for(int i = 0; i < saveImageUrls.length; i++) {
                                if (url.indexOf(saveImageUrls[i]) > 0) {
                                    isSaveTarget = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if(isSaveTarget){
                    SgpWebView.this.saveImage(url);
                }else {
                    LinearLayout layout = (LinearLayout) SgpWebView.this.activity.findViewById(R.id.sgpWebviewNavigationbarF);
                    if (layout != null && layout.getVisibility() == View.VISIBLE) {
                        SgpWebView.this.activity.openOptionsMenu();
                    }
                }
                // Returning false lets the WebView's default long-press handling run as well.
                return false;
            }
        });
    }

    private void saveImage(final String url){
        try {
            // The file is saved under the public Pictures directory with the URL path's last
            // segment: "/img/a/b.png" saves as "<Pictures>/b.png". A malformed URL is only logged
            // and no dialog appears.
            URL parsedUrl = new URL(url);
			String defPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            String path = parsedUrl.getPath();
            String filename = defPath + path.substring(path.lastIndexOf('/'));

            String msg;
            // An existing file with that name makes the prompt ask about overwriting; the file
            // name itself is the same either way.
            if((new File(filename)).exists()) {
                msg = activity.getConfig().getValue("SGP_MSG_CONFIRM_SAVE_IMG_OVERWRITE");
            }else{
                msg = activity.getConfig().getValue("SGP_MSG_CONFIRM_SAVE_IMG");
            }
			filename = defPath + path.substring(path.lastIndexOf('/'));
			final String savePath = filename;
			DialogHelper.showYesNoDialog(activity, new DialogHelper.ButtonListener(){
				@Override
				public void onClick(int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						ServerRequest serverRequest = new ServerRequest(activity);
						serverRequest.downloadImage(new ServerRequest.ResultCallback(){

							@Override
							public void onResult(final String result) {
								String message;
								// A null download result shows the generic error with code
								// SGPWV01; otherwise the result is formatted into the saved-image
								// message.
								if (result == null) {
									message = activity.getString(R.string.SGP_MSG_ERR_OTHER ) + "\nCODE:SGPWV01";
								}else{
									message = String.format(activity.getConfig().getValue("SGP_MSG_INFO_SAVE_IMG"), result);
								}
								DialogHelper.showMessage(activity, message);
							}
						}, url, savePath);
					}
				}
			}, msg);
        }catch(MalformedURLException e) {
            this.activity.getConfig().logError(TAG, e.getMessage());
        }
    }

    private void updateNavigationButtons(String url){

        // Called on each page start: a URL containing any navigationbar_disabled_urls entry
        // disables every footer button after the first, any other URL enables them; the first
        // button is disabled every time.
        if ((navigationButtonManagers[1] != null || navigationButtonManagers[0] != null)
                && navigationDisabledUrls != null && navigationDisabledUrls.length > 0){
            boolean buttonsEnabled = true;
            for (int i = 0; i < navigationDisabledUrls.length; i++) {
                if (url.indexOf(navigationDisabledUrls[i]) >= 0) {
                    buttonsEnabled = false;
                    break;
                }
            }
            int btnId = this.activity.getConfig().getResourceId("navibutton_layout", "id");
            LinearLayout buttonLayout = (LinearLayout)this.activity.findViewById(btnId);
            setNavigationButtonEnabled(0, false);
            // The count comes from the footer button row, and setNavigationButtonEnabled also
            // addresses that row.
            for(int idx = 1; idx < buttonLayout.getChildCount(); idx++) {
                setNavigationButtonEnabled(idx, buttonsEnabled);
            }
        }
    }

    /**
     * The footer's visibility is always re-evaluated; the header's only when a header bar was
     * built.
     */
    private void updateNavigationBars(final String url){
        setNavigationBarHidden(isNavigationHiddenUrl(url, 0), 0);

        if (navigationButtonManagers[1] != null){
            setNavigationBarHidden(isNavigationHiddenUrl(url, 1), 1);
        }
    }

    public void loadAppUrl(final String url){
        loadAppUrl(url, false);
    }

	/**
	 * 通信開始処理を行います。
	 * 
	 * @param url
	 * @param sendReceipt true:レシートの送信やリクエストヘッダへの付与判定処理を行う。
	 */
    public void loadAppUrl(final String url, boolean sendReceipt) {
    	// One pending skip swallows exactly one call, whatever its URL; it is set only just before
    	// the billing-recovery reload.
    	if(skipNextLoad) {
    	    skipNextLoad = false;
    	    return;
        }
        if(SgpUtility.isNetworkConnected(activity)){
            if(!sendReceipt){
                // A plain call for the URL just loaded by billing recovery is dropped once; a
                // different URL just clears the pending marker and loads.
                if(pendingUrl != null){
                    if(pendingUrl.compareTo(url) == 0) {
                        pendingUrl = null;
                        return;
                    }
                    pendingUrl = null;
                }
            }
        	final SgpSettings settings = SgpSettings.getInstance(appContext);
    		// Billing recovery runs first; the page is reloaded with the user-agent header only
    		// when something was recovered or currentUrl has been cleared by a plain load in the
    		// meantime, and currentUrl is cleared afterwards either way.
    		if(sendReceipt){
    			activity.startBillingRecovery(new SgpBillingRecovery.BillingRecoveryListener() {
    				@Override
    				public void onFinished(int recoveredCount) {
    		            if(recoveredCount > 0 || currentUrl == null){
    		            	Map<String, String> params = new HashMap<String, String>();
    		                params.put(settings.getUserAgentKey(), SgpUtility.getUserAgent(activity));

    		                skipNextLoad = true;

                            loadUrl(url, params);
    		                pendingUrl = url;
    		            }
      		            currentUrl = null;
    				}
    			});
    		}else{
    			currentUrl = null;
    			Map<String, String> params = new HashMap<String, String>();
    		    params.put(settings.getUserAgentKey(), SgpUtility.getUserAgent(activity));
    		    loadUrl(url, params);
    		}
        }else{
            // Offline, Retry calls loadAppUrl(url) again, which drops the receipt flag, and Cancel
            // exits the app.
            final String[] buttons = {
                    activity.getApplicationContext().getResources().getString(R.string.SGP_CAPTION_RERTY),
                    activity.getApplicationContext().getResources().getString(android.R.string.cancel)};

            DialogHelper.showConfirmDialog(activity, new DialogHelper.ButtonListener() {
                public void onClick(final int which) {
                    switch(which){
                        case DialogInterface.BUTTON_POSITIVE:
                            loadAppUrl(url);
                            break;
                        default:
                            SgpWebView.this.activity.exitApp2();
                            break;
                    }
                }
            }, activity.getString(R.string.SGP_MSG_ERR_NETWORK), null, buttons);
        }
    }

    /**
     * Also empties historyStack, so it stays in step with the WebView's own history.
     */
    @Override
    public void clearHistory(){
        super.clearHistory();
        historyStack.clear();
    }

    /**
     * Back navigation runs the page's backHistory() script through loadAppUrl, so the page decides
     * where to go and the connectivity check applies; the WebView's own history is not used.
     */
    @Override
    public void goBack() {
        loadAppUrl("javascript:backHistory();");
    }

}
