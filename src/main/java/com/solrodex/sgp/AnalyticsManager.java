/*
 * Forwards install, launch, tutorial, registration and purchase events and app pause/resume to the
 * Adjust, Facebook app-events and Tapjoy SDKs, and manages a Tapjoy offer-wall placement.
 * initialize must run first: it stores the activity that most later methods dereference, builds
 * the Facebook logger when an app id is configured, and starts Adjust when a token is configured,
 * which sets the adjustEnabled flag the other Adjust calls check. connectTapjoy connects
 * asynchronously; on success the connect listener identifies the user and requests offer-wall
 * content, and the placement listener marks the wall ready. viewOfferWall then shows it, or
 * connects or requests content first.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.AppConfig;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.util.SgpNetworkUtils;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Adjust, Facebook and Tapjoy tracking
 */
public class AnalyticsManager {

    /**
     * TAG
     */
    static final String TAG = AnalyticsManager.class.getSimpleName();

    /**
     * adjust event
     */
    private boolean adjustEnabled = false;
    
    /**
     * Facebook
     */
    private AppEventsLogger facebookLogger = null;
    
    /**
     * activity
     */
    private SgpBaseActivity activity = null;

    /**
     * Tapjoy
     */
    private boolean offerWallReady = false;

    /**
     * Created lazily by whichever of initialize, the connect callback, connectTapjoy or
     * viewOfferWall first finds it null; because it is public, an instance assigned from outside
     * is kept and never replaced.
     */
    public AppConfig config;

    /**
     * offerwall TJPlacement
     */
    private TJPlacement offerWallPlacement = null;

    /**
     * Tapjoy Connect
     */
    private TJConnectListener connectListener = new TJConnectListener() {

        // Runs after Tapjoy.connect succeeds and reads the activity stored by initialize for the
        // user id, settings and Tapjoy.setActivity. The Tapjoy user id is the application's auth
        // code, and SDK debug output is on only for non-release configs.
        @Override
        public void onConnectSuccess() {

            if (config == null) {
                config = new AppConfig(activity);
            }

            Tapjoy.setDebugEnabled(!config.isRelease());

            // set user id
            String userId = ((SgpApplication) activity.getApplication()).getAuthCode();
            Logger.debug(TAG, "Tapjoy onConnectSuccess setUserID = " +userId+" isRelease "
                    +config.isRelease());
            Tapjoy.setUserID(userId);

            // set activity
            Tapjoy.setActivity(activity);

            // set GCM
            String senderId = activity.getSettings().getValue("GCM_SENDER_ID");
            Logger.verbose(TAG, "connectTapjoy  setGcmSender senderId = " +senderId);
            Tapjoy.setGcmSender(senderId);
            
            // set requestContent
            Logger.verbose(TAG, "Tapjoy requestContent");
            // A new offerwall placement is fetched on every successful connect, replacing any
            // earlier one; its request starts loading the content whose arrival is reported in
            // onContentReady.
            offerWallPlacement = Tapjoy.getPlacement("offerwall", placementListener);
            offerWallPlacement.requestContent();
        }

        @Override
        public void onConnectFailure() {
            Logger.error(TAG, "Tapjoy connect failed!");
        }
    };

    /**
     * offerwall TJPlacement listener
     */
    private TJPlacementListener placementListener = new TJPlacementListener() {

        public void onRequestSuccess(TJPlacement tjplacement) {
            Logger.verbose(TAG, "onRequestSuccess");
        }

        public void onRequestFailure(TJPlacement tjplacement, TJError tjerror) {
            Logger.verbose(TAG, "onRequestFailure error: " + tjerror.message);
        }

        // Keeps the placement the SDK reports as ready and sets the flag read by
        // getOfferWallReady; this class never sets the flag back to false.
        public void onContentReady(final TJPlacement tjplacement) {
            offerWallPlacement = tjplacement;
            offerWallReady = true;
            Logger.verbose(TAG, "onContentReady tjplacement.getName(): " +tjplacement.getName());
        }

        // Once the wall is on screen a fresh request starts, so a later viewOfferWall call can
        // find content ready again.
        public void onContentShow(final TJPlacement tjplacement) {
            Logger.verbose(TAG, "onContentShow");
            offerWallPlacement.requestContent();
            Logger.verbose(TAG, "to requestContent");
        }

        public void onContentDismiss(final TJPlacement tjplacement) {
            Logger.verbose(TAG, "onContentDismiss = "+tjplacement.getName());
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjplacement, TJActionRequest tjactionrequest, String s) {
            Logger.debug(TAG, "Tapjoy onPurchaseRequest");
        }

        @Override
        public void onRewardRequest(TJPlacement tjplacement, TJActionRequest tjactionrequest, String s, int i) {
            Logger.verbose(TAG, "onRewardRequest");
        }

        @Override
        public void onClick(TJPlacement tjplacement) {
            Logger.verbose(TAG, "onClick tjplacement.getName(): " +tjplacement.getName());
        }
    };

    /**
     * Starts the opening movie or the web view after install
     * @param activity Activity
     * @param intent Intent
     */
    public void onInstalled(Activity activity, Intent intent) {

        // The movie screen is chosen only when the application allows the opening movie and
        // OPENING_MOVIE holds non-blank text; null, empty or whitespace-only values give the web
        // view. The intent is built and started through the activity stored by initialize, so that
        // must have run first.
        Logger.debug(TAG, "installed " + activity.getLocalClassName());
        SgpApplication application = SgpApplication.getInstance(activity);
        String openingMovie = SgpSettings.getInstance(activity).getValue("OPENING_MOVIE");
        Intent nextIntent;
        if (application.isOpeningMovieEnabled() && openingMovie != null && openingMovie.trim().length() > 0) {
            nextIntent = new Intent(this.activity.getApplication(), SgpMovieActivity.class);
        } else {
            nextIntent = new Intent(this.activity.getApplication(), SgpWebviewActivity.class);
        }
        // CLEAR_TOP removes activities above an existing instance of the target in its task;
        // NEW_TASK lets the start proceed from the application context the intent was built with.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.activity.startActivity(nextIntent);
    }

    /**
     * sgp initialize
     * @param baseActivity SgpBaseActivity
     */
    public void initialize(final SgpBaseActivity baseActivity) {

        Logger.debug(TAG, "create");

        // Stored for later calls: the lifecycle, event-sending and Tapjoy methods all read this
        // activity.
        this.activity = baseActivity;
        
        // appconfigを生成
        if ( config == null ) {
            config = new AppConfig(baseActivity.getApplicationContext());
        }

        /* Facebook */
        String facebookAppId = config.getValue("FACEBOOK_APPID");
        // With no FACEBOOK_APPID the logger stays null and trackPurchaseFinished skips Facebook
        // entirely.
        if (!TextUtils.isEmpty(facebookAppId)) {
            Logger.debug(TAG, "create FACEBOOK_APPID facebookAppId " +facebookAppId);
            facebookLogger = AppEventsLogger.newLogger(activity);
        }

        /* adjust */
        String adjustToken = config.getValue("ADJUST_APP_TOKEN");
        if (!TextUtils.isEmpty(adjustToken)) {
            // エンドポイントの切り替え
            final AppConfig appConfig = new AppConfig(activity);
            // Server number 0 selects the Adjust production environment; any other number selects
            // sandbox.
            int serverNo = appConfig.getServerNo();
            Logger.debug(TAG, "ajustToken = " +adjustToken+" svno = "+serverNo);
            
            try {
                String environment;
                LogLevel level;
                if (serverNo == 0) {
                    environment = "production";
                } else {
                    environment = "sandbox";
                }

                // Log level is VERBOSE whenever a debugger is attached, otherwise ASSERT in
                // production and ERROR in sandbox; for example serverNo 2 with no debugger gives
                // sandbox at ERROR.
                boolean isDebugger = android.os.Debug.isDebuggerConnected();
                Logger.debug(TAG, "Adjust isDebugger = " +isDebugger);
                if (isDebugger) {
                    level = LogLevel.VERBOSE;
                } else {
                    if (serverNo == 0) {
                        level = LogLevel.ASSERT;
                    }else{
                        level = LogLevel.ERROR;
                    }
                }
                Logger.debug(TAG, "Adjust level = " +level);

                AdjustConfig adjustConfig = new AdjustConfig(activity, adjustToken, environment);
                adjustConfig.setLogLevel(level);
                Adjust.onCreate(adjustConfig);
            } catch (Exception e) {
                Logger.error(TAG, "Exception Adjust " +e.toString());
            }
            // Set even when the setup above threw, so every later Adjust call depends only on a
            // token being configured.
            adjustEnabled = true;
        }
    }

    /**
     * onAppResume
     * @param context Context
     */
    public void onAppResume(Context context) {

        // The app id is read from the activity's settings, not from config; activation runs only
        // when it is present, and SDK exceptions are dropped so resume continues.
        String facebookAppId = activity.getSettings().getValue("FACEBOOK_APPID");
        if (!TextUtils.isEmpty(facebookAppId)) {
            try {
                AppEventsLogger.activateApp(context, facebookAppId);
            } catch(Exception e) {
            }
        }

        // Adjust resume and pause are forwarded only after initialize started Adjust.
        if (adjustEnabled) {
            Adjust.onResume();
        }
        
    }

    /**
     * onAppPause
     * @param context Context
      */
    public void onAppPause(Context context) {

        String facebookAppId = activity.getSettings().getValue("FACEBOOK_APPID");
        if (!TextUtils.isEmpty(facebookAppId)) {
            try {
                AppEventsLogger.deactivateApp(context, facebookAppId);
            } catch(Exception e) {
            }
        }

        if (adjustEnabled) {
            Adjust.onPause();
        }

    }

    /**
     * LTV Call
     * @param  authCode Auth code
     * @param  sku
     * @param  price
     */
    public void trackPurchaseFinished(Context context, final String authCode, final String sku, int price) {

        // Returns without tracking anything when context, authCode or sku is null.
        Logger.debug(TAG, "finishedPurchase sku = " +sku+" price "+price);
        if (context == null || authCode == null) {
            return;
        }
        if (sku == null) {
            return;
        }

        // appconfigを生成
        final AppConfig appConfig = new AppConfig(context);

        boolean bNewUser = false;
        // LTV Call
        if (sku.compareTo("NewUser") == 0) {
            bNewUser = true;
        }

        Logger.debug(TAG, "finishedPurchase isNewUser = " + bNewUser);

        /* Facebook */
        if (facebookLogger != null) {
            try {
                // Facebook NEWUSER
                if (bNewUser) {
                    facebookLogger.logEvent("fb_mobile_complete_registration");
                } else {
                    // Facebook LTV Call
                    BigDecimal bd_price = BigDecimal.valueOf(price);
                    Currency currency = Currency.getInstance(Locale.JAPAN);
                    facebookLogger.logPurchase(bd_price, currency);
                }
            } catch(Exception e) {
            }
        }

        if (adjustEnabled) {
            
            try {
                
                if(bNewUser){
                    // Only the new-user event carries the auth code as a callback parameter; the
                    // revenue event carries price and currency instead.
                    String eventToken = appConfig.getValue("ADJUST_NEWUSER_EVENT_TOKEN");
                    AdjustEvent adjEvent = new AdjustEvent(eventToken);
                    adjEvent.addCallbackParameter("auth_code", authCode);
                    Adjust.trackEvent(adjEvent);
                    Logger.debug(TAG, "finishedPurchase Adjust isNewUser");
                } else {
                    String eventToken = appConfig.getValue("ADJUST_CUSTOM_EVENT_TOKEN");
                    AdjustEvent adjEvent = new AdjustEvent(eventToken);
                    // The int price widens to a double amount, so 480 is reported as 480.0 JPY
                    // under the custom event token.
                    adjEvent.setRevenue(price, "JPY");
                    Adjust.trackEvent(adjEvent);
                    Logger.debug(TAG, "finishedPurchase Adjust eventId = " +eventToken);
                }
                
            } catch(Exception e) {
            }
            
        }

        // Registrations stop here, so Tapjoy receives purchases only.
        if (bNewUser) {
            return;
        }

        // tapjoy
        String sdkKey = appConfig.getValue("TAPJOY_SDK_KEY");
        if(!TextUtils.isEmpty(sdkKey)) {
            String currencyCode = "JPY";
            // Runs whenever TAPJOY_SDK_KEY is configured, regardless of whether connectTapjoy has
            // succeeded.
            Tapjoy.trackPurchase(sku, currencyCode, price, null);
            Logger.info(TAG, "Tapjoy.trackPurchase = " +sku+" price = "+price);
        }
        
    }

    public void installNewUser(SgpWebviewActivity activity, String authCode){
        
        Logger.debug(TAG, "install NewUser");
        // LTV Call
        trackPurchaseFinished(activity, authCode, "NewUser", 0);
        // The confirming toast appears only when debug logging is enabled.
        if (Logger.isDebug()) {
            String msg = "LTV Call NewUser";
            Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
            toast.show();
        }

    }

    public void sendTutorialEndEvent() {

        // This and the launch event need both a started Adjust and a non-empty token under their
        // own settings key; with either missing nothing is sent.
        if (adjustEnabled) {
            // send Adjust event
            String eventToken = activity.getSettings().getValue("ADJUST_TUTORIAL_CLEAR");
            if (eventToken != null && eventToken.length() > 0) {
                AdjustEvent adjEvent = new AdjustEvent(eventToken);
                Adjust.trackEvent(adjEvent);
                Logger.info(TAG, "AjustSendTutorialEndEvent send");
            }
        }
        
    }
    public void sendAdjustLaunchEvent() {

        if (adjustEnabled) {
            // send Adjust event
            String eventToken = activity.getSettings().getValue("ADJUST_LAUNCH");
            if (eventToken != null && eventToken.length() > 0) {
                AdjustEvent adjEvent = new AdjustEvent(eventToken);
                Adjust.trackEvent(adjEvent);
                Logger.debug(TAG, "AdjustSendLaunchEvent send");
            }
        }
        
    }

    /**
     * getOfferWallReady()
     */
    public boolean getOfferWallReady() {
        // True once any offer-wall content has become ready, and it stays true afterwards.
        return (offerWallReady);
    }

    /**
     * connectTapjoy()
     */
    public void connectTapjoy() {

        // Nothing happens without a Tapjoy SDK key or without network; otherwise the result
        // arrives later through connectListener.
        String tjSdkKey = activity.getSettings().getValue("TAPJOY_SDK_KEY");
        Logger.verbose(TAG, "connectTapjoy  tjSdkKey = "+tjSdkKey);
        if(!TextUtils.isEmpty(tjSdkKey)) {
            if (!SgpNetworkUtils.isConnected(activity)) {
                return;
            }

            Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
            // Persistent ids are disabled on every connect, while SDK logging is added only for
            // non-release configs.
            connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");

            if (config == null) {
                config = new AppConfig(activity);
            }
            if(!config.isRelease()) {
                connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
                Logger.verbose(TAG, "connectTapjoy ENABLE_LOGGING true*****");
            }

            try {
                Logger.verbose(TAG, "*****Tapjoy connect実行*****");
                // Any exception from connect is discarded, leaving Tapjoy unconnected until a
                // later call.
                Tapjoy.connect(activity.getApplicationContext(), tjSdkKey, connectFlags, connectListener);
            } catch(Exception e) {
            }
        }

    }
    /**
     * viewOfferWall()
     */
    public void viewOfferWall() {

        Logger.verbose(TAG, "viewOfferWall");

        if (config == null) {
            config = new AppConfig(activity);
        }

        // The wall is shown only when Tapjoy is connected and the placement reports content both
        // available and ready; every other state starts a connection or a content request, so the
        // user may have to ask again once loading finishes.
        String tjSdkKey = config.getValue("TAPJOY_SDK_KEY");
        if(!TextUtils.isEmpty(tjSdkKey)) {
            // tapjoy
            // check init
            boolean isConnected = Tapjoy.isConnected();

            if (!isConnected) {
                connectTapjoy();
                Logger.debug(TAG, "viewOfferWall to connectTapjoy");

            } else {

                if(offerWallPlacement != null) {
                    
                    if (offerWallPlacement.isContentAvailable()) {
                        Logger.verbose(TAG, "isContentAvailable");
                        if (offerWallPlacement.isContentReady()) {
                            Logger.verbose(TAG, "isContentReady to showContent");
                            offerWallPlacement.showContent();
                        } else {
                            Logger.debug(TAG, "not isContentAvailable to requestContent");
                            offerWallPlacement.requestContent();
                        }
                    } else {
                        Logger.verbose(TAG, "not isContentAvailable to requestContent");
                        offerWallPlacement.requestContent();
                    }
                    
                } else {
                    // With no placement yet, the activity is bound and the offerwall placement is
                    // created here with the same listener that the connect path uses.
                    Tapjoy.setActivity(activity);
                    offerWallPlacement = Tapjoy.getPlacement("offerwall", placementListener);
                    //requestContent
                    offerWallPlacement.requestContent();

                    Logger.debug(TAG, "viewOfferWall requestContent");
                }
            }
        }
    }
}
