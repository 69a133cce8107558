/*
 * Connects one activity to the Google Play in-app billing service (API version 3), loads the app's
 * product list from a server, matches it against store product details and runs consumable
 * purchases whose receipts go to a server. The order of calls is init, then getProductList, then
 * buyItem. init binds the service; returnServiceConnected checks billing support and fetches the
 * server product list, and resultProductList reports to InitListener. getProductList asks the
 * store for details of the server SKUs, builds the ordered details list and replays already owned
 * purchases through checkPurchasesList. buyItem opens the store purchase screen. The activity must
 * forward the result to handleActivityResult, which calls mBillingBuyItemListener to save the
 * receipt, consume the item and notify BuyItemListener. Any init or product-list result other than
 * 200 unbinds the service through destroy.
 */
package com.solrodex.sgp.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.solrodex.sgp.R;
import com.solrodex.sgp.ServerRequest;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SgpBillingUtility {

    static final String TAG = SgpBillingUtility.class.getSimpleName();

    /**
     * レスポンスコード結果（成功）
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * レスポンスコード結果（ユーザーキャンセル）
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /**
     * レスポンスコード結果（Billing APIがこの呼び出しをサポートしていない）
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * レスポンスコード結果（所望する商品はどのプロバイダーからも提供されない）
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    /**
     * レスポンスコード結果（開発者の規定でエラーになった）
     */
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    /**
     * レスポンスコード結果（リクエストの処理違反）
     */
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * レスポンスコード結果（所望する商品は所有されている）
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * レスポンスのコード結果（所望する商品は所有されていない）
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // product type strings
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * 購入処理/リクエストコード
     */
    private static final int RC_REQUEST = 10001;

    /**
     * リクエストの終了待ち時間
     */
    private static final long WAIT_TIME = 30000;

    // IabHelper由来のエラーコードの基準値
    public static final int IABHELPER_ERROR_BASE    = -1000;

    public static final int CODE_USER_CANCELLED     = 1;

    // Key値/レスポンスコード
    private static final String RESPONSE_CODE       = "RESPONSE_CODE";
    // Key値/課金Intent/RC_REQUEST時に使用する
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    // Key値/課金オリジナルデータ
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    // Key値/オリジナルデータ一覧
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    // 署名情報
    private static final String RESPONSE_INAPP_SIGNATURE    = "INAPP_DATA_SIGNATURE";
    // 署名情報一覧
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    // 商品一覧Key
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

    /**
     * SKUs in the order the server listed them, rebuilt by every resultProductList call. This
     * order decides the order of mSkuDetailsList.
     */
    private ArrayList<String> mSkuList = null;
    /**
     * Server data for each SKU (price, coin, status), keyed by productId. The purchase paths read
     * the price from here for analytics and use 0 when a SKU has no record.
     */
    private HashMap<String, SkuRecord> mSkuRecordHash = null;

    /**
     * Store details for the SKUs in mSkuList, kept in mSkuList order and skipping SKUs the store
     * did not return. getProductList replaces it together with mSkuDetailsPos.
     */
    private ArrayList<SkuDetails> mSkuDetailsList = null;
    /**
     * Maps a SKU to its index in mSkuDetailsList; buyItem looks up a SKU here and then reads the
     * list at that index, so both must come from the same getProductList run.
     */
    private HashMap<String, Integer> mSkuDetailsPos = null;
    
    private long mPurchaseStartTime = 0;

    /**
     * Created lazily in checkPurchasesList; the purchase-result listener uses it as it is and does
     * not create it.
     */
    private SgpPfSender mPfSender = null;

    private SgpBaseActivity mAct = null;
    private SgpApplication mApplication = null;

    /**
     * Binder proxy set when the service connects and cleared by destroy. Each billing call in this
     * class checks it for null first and fails with null or -1 when it is missing.
     */
    private IInAppBillingService mIInAppBillingService = null;
    private ServiceConnection mServiceConnection = null;

    /**
     * Sent with every billing call. Package names containing "ozef" also select the GM
     * product-list request and its response shape.
     */
    private String mPackageName = null;

    /**
     * Three-valued: 0 means no answer yet, 1 means in-app billing is supported, and -1 means it is
     * not. InitCheckerHandler and getProductList only proceed when it is positive.
     */
    private int mIsCanUseBilling = 0;

    /**
     * Init and product-list listeners are one-shot: the return helpers clear them after the first
     * callback. The buy and balance listeners stay set between calls.
     */
    private InitListener mInitListener = null;
    private GetProductListListener mGetProductListListener = null;

    private BuyItemListener mBuyItemListener = null;
    private GetBalanceListener mGetBalanceListener = null;

    /**
     * code is 200 on success, 404 when the server has no items, -1 for local or billing failures,
     * -2 when the service did not report support within one second, and otherwise the server
     * status as received. On the "ozef" path, msg is a JSON string holding topText and imgType.
     */
    public interface InitListener {
        public void onFinished(int code, String msg);
    }

    /**
     * code is the server status (200 on success), 0 when there is no response, or -1 when parsing
     * fails. balance stays -1 unless a 200 response carries entry.balance.
     */
    public interface GetBalanceListener {
        public void onFinished(int code, int balance);
    }

    /**
     * 200 when at least one server SKU has store details; 404 when none match; -1 when billing is
     * unusable or an earlier lookup failed.
     */
    public interface GetProductListListener {
        public void onFinished(int code, String msg);
    }

    /**
     * Receives 0 after a completed and consumed purchase, 1 when the user cancels, or -1 with text
     * from getResponseDesc for any other store code.
     */
    public interface BuyItemListener {
        public void onFinished(int code, String msg);
    }

    /**
     * Only captures the activity, application and package name; nothing is bound until init is
     * called.
     */
    public SgpBillingUtility(SgpBaseActivity act) {
        this.mAct = act;
        mApplication = SgpApplication.getInstance(mAct);

        mPackageName = act.getApplicationContext().getPackageName();
    }

    /**
     * Posted one second after bindService. If support has not been confirmed by then, init fails
     * with -2 and the binding is released, so a connection that reports support later is too late.
     */
    class InitCheckerHandler implements Runnable {
        @Override
        public void run() {
            if (mIsCanUseBilling > 0) {
                return;
            }

            returnInitListener(-2, mAct.getString(R.string.SGP_MSG_ERR_BILLING_UNAVAILABLE));
            // returnInitListener already runs destroy for any code other than 200; this second
            // call finds mServiceConnection null and only clears the binder.
            destroy();
        }
    }

    /**
     * Starts the asynchronous init. The result arrives later through InitListener, after the
     * service connects, the server answers or the one-second check fires, whichever reports first.
     */
    public void init(InitListener listener) {
        Logger.info(TAG, "init");

        mInitListener = listener;

        try {
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    returnServiceConnected(name, service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    returnServiceDisconnected(name);
                }
            };
        } catch (Exception ex) {
            returnInitListener(-1, null);
        }

        try {
            // An explicit package is set because implicit intents for bindService are rejected on
            // Android 5.0 and later.
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");

            // The return value is not checked. If the bind cannot happen, no connection callback
            // arrives and the one-second check reports -2.
            mAct.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

            // On a first init the connection callback cannot have run yet, so the check is posted.
            // After an earlier successful init the value stays 1 and no check is posted. new
            // Handler() needs a thread with a Looper, in practice the main thread.
            if (mIsCanUseBilling <= 0) {
                // 1秒後に課金サービスへの接続状態を確認する
                new Handler().postDelayed(new InitCheckerHandler(), 1000);
           }
        } catch (Exception ex) {
            returnInitListener(-1, null);
        }
    }

    /**
     * Releases the binding and both references. It does not reset mIsCanUseBilling, so a later
     * getProductList still passes its check but gets no store details because the binder is null.
     */
    public void destroy() {
        if (mServiceConnection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound; that exception is ignored here.
                mAct.getApplicationContext().unbindService(mServiceConnection);
            } catch (Exception ex) {
                // DO NOTING
            }
        }
        mServiceConnection = null;
        mIInAppBillingService = null;
    }

    /**
     * Call initListener.
     */
    private void returnInitListener(int code, String msg) {
        // Whichever path calls this first reaches the listener; later calls find it null and only
        // log and possibly unbind.
        Logger.info(TAG, "returnInitListener status = " + code + " msg = " + msg);

        if (mInitListener != null) {
            mInitListener.onFinished(code, msg);
        }

        mInitListener = null;

        // Only the server's 200 counts as success; -1, -2, 404 and any other status all release
        // the service.
        if (code != 200) {
            // 初期化の場合、処理が成功しなければdestroy呼び出す
            destroy();
        }
    }

    /**
     * Called when connected.
     */
    private void returnServiceConnected(ComponentName name, IBinder service) {
        Logger.info(TAG, "returnServiceConnected");

        // Runs on the main thread when the bind completes; everything up to the server request
        // happens inside this callback.
        mIInAppBillingService = IInAppBillingService.Stub.asInterface(service);

        int response = -1;

        if (mIInAppBillingService != null) {
            try {
                // A RemoteException leaves response at -1, which takes the generic-error branch
                // below.
                response = mIInAppBillingService.isBillingSupported(3,
                                                               mPackageName, ITEM_TYPE_INAPP);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }

        if (response == BILLING_RESPONSE_RESULT_OK) {
            mIsCanUseBilling = 1;

            // The GM request sends form parameters and expects entry to be an object. The PF
            // request sends a JSON body and expects entry to be an array. resultProductList
            // repeats the same test to choose its parser.
            boolean isTestPackageNameOZ = mPackageName.indexOf("ozef") != -1;
            if (isTestPackageNameOZ) {
                Logger.info(TAG, "Oz is true");
                getProductListFromGM();
            } else {            
                getProductListFromPf();
            }
        } else {
            // With -1 set, InitCheckerHandler reports -2 after one second even while the dialog is
            // still open. A later dialog click then finds the listener cleared and only runs
            // destroy.
            mIsCanUseBilling = -1;
            final String msg;

            if (response == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                msg = mAct.getString(R.string.SGP_MSG_ERR_BILLING_UNAVAILABLE);
            } else {
                msg = mAct.getString(R.string.SGP_MSG_ERR_OTHER);
            }
            final String message = msg;
            // The init result is reported from the dialog's button handler, so it waits for the
            // user to dismiss the dialog.
            DialogHelper.showDialog(mAct,
                    new DialogHelper.ButtonListener() {
                        @Override
                        public void onClick(int bId) {
                            returnInitListener(-1, message);
                        }
                    },
                    msg);
        }
    }

    /**
     * Called when disconnected.
     */
    private void returnServiceDisconnected(ComponentName name) {
        // A disconnect before any binder was set fails init with -1. After a successful connect it
        // only unbinds, so later billing calls fail their null checks until init runs again.
        if (mIInAppBillingService == null) {
            returnInitListener(-1, null);
        } else {
            destroy();
        }
    }

    /**
     * PFサーバーに次の情報を送信して残高を返すようにリクエストする
     *  1.appID
     *  2.authCode
     *  3.key(balance)
     *  4.marketType
     *
     * @param listener 結果を受け取るリスナ
     */
    public void getBalanceFromPf(GetBalanceListener listener) {
        // Posts appId, authCode, key "balance" and marketType "2" as JSON to the PF base URL with
        // "get" appended. The answer reaches the listener through resultBalance.
        Logger.info(TAG, "getBalanceFromPf");

        mGetBalanceListener = listener;

        try {
            String gbUrl = mApplication.getConfig().getPfBaseUrl() + "get";
            Logger.info(TAG, "getBalanceFromPf url = " + gbUrl);
            String appID = mApplication.getConfig().getAppId();
            ServerRequest sr = new ServerRequest(mAct);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appId" , appID);
            jsonObject.put("authCode", mAct.getApp().getAuthCode());
            jsonObject.put("key", "balance");
            jsonObject.put("marketType", "2");

            sr.post(new ServerRequest.PostFinishedListener() {
                @Override
                public void onPostFinished(JSONObject jsonObject) {
                    resultBalance(jsonObject);
                }
            }, gbUrl, jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
            returnInitListener(-1, null);
        }
    }

    /**
     * PFサーバーから返された残高をGetBalanceListenerに返す。
     *
     * @param jsonObject "status" と "entry"（"balance"を含む）を持つ応答
     */
    private void resultBalance(JSONObject jsonObject) {
        // Trace: {"status":200,"entry":{"balance":"150"}} gives onFinished(200, 150). A null
        // response gives onFinished(0, -1). A 200 without entry.balance gives (200, -1).
        if (jsonObject != null) Logger.info(TAG, "resultBalance jsonObject = " + jsonObject.toString());

        int status = 0;
        int balance = -1;
        try {
            // status must be a JSON integer for this cast to work.
            if (jsonObject != null) status = (Integer)jsonObject.get("status");

            // jsonObject cannot be null here, because status only becomes 200 from a non-null
            // response.
            if (status == 200 &&
                jsonObject.has("entry")) {

                JSONObject jEntry = (JSONObject)jsonObject.get("entry");

                if (jEntry != null && jEntry.has("balance")) {
                    // The balance arrives as a JSON string and is parsed as a decimal int, so
                    // "150" becomes 150.
                    balance = Integer.parseInt(jEntry.getString("balance"));
                }
            }

            // Non-200 statuses also reach the listener, with balance still -1.
            if (mGetBalanceListener != null) {
                mGetBalanceListener.onFinished(status, balance);
            }

        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
            if (mGetBalanceListener != null) {
                mGetBalanceListener.onFinished(-1, balance);
            }
        }
    }

    /**
     * PFサーバーに次の情報を送信して商品一覧を返すようにリクエストする
     *  1.appID
     *  2.key(productid)
     *  3.marketType
     */
    private void getProductListFromPf() {
        // Same endpoint as the balance request, but with key "productid" and no authCode. The
        // response is parsed by resultProductList in its non-"ozef" branch.
        try {
            String pfUrl = mApplication.getConfig().getPfBaseUrl() + "get";
            String appID = mApplication.getConfig().getAppId();
            ServerRequest sr = new ServerRequest(mAct);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appId" , appID);
            jsonObject.put("key", "productid");
            jsonObject.put("marketType", "2");

            sr.post(new ServerRequest.PostFinishedListener() {
                @Override
                public void onPostFinished(JSONObject jsonObject) {
                    Logger.warn(TAG, "getProductListFromGM onPostFinished jsonObject = " + jsonObject);

                    resultProductList(jsonObject);
                }
            }, pfUrl, jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
            returnInitListener(-1, null);
        }
    }

    /**
     * Sends form pairs marketType "2", key "productid" and the application's termId to the
     * config's GM URL. Any exception while building or sending fails init with -1.
     */
    private void getProductListFromGM() {
        Logger.info(TAG, "getProductListFromGM");

        try {
            String gmUrl = mApplication.getConfig().getGmUrl();
            Logger.info(TAG, "getProductListFromGM url = " + gmUrl);
            String appID = mApplication.getConfig().getAppId();
            String termID = mApplication.getTermId();
            ServerRequest sr = new ServerRequest(mAct);

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("marketType", "2"));
            params.add(new BasicNameValuePair("key", "productid"));
            params.add(new BasicNameValuePair("termId", termID));

            sr.post(new ServerRequest.PostFinishedListener() {
                @Override
                public void onPostFinished(JSONObject jsonObject) {
                    Logger.warn(TAG, "getProductListFromGM onPostFinished jsonObject = " + jsonObject);
                    resultProductList(jsonObject);
                }
            }, gmUrl, params);
        } catch (Exception ex) {
            ex.printStackTrace();
            returnInitListener(-1, null);
            return;
        }
    }


    /**
     * Parses the product list and ends init. The SKU collections are replaced before parsing, so a
     * failed or non-200 response leaves them empty. Trace for the array shape: entry
     * [{"productId":"p1","price":"120","coin":"100"}] gives mSkuList ["p1"] and a record with
     * price 120 and coin 100. Entries without productId are skipped.
     */
    private void resultProductList(JSONObject jsonObject) {

        JSONObject resultJson = new JSONObject();

        // 上位層に返す商品リスト（キーはSKU）
        mSkuRecordHash = new HashMap<String, SkuRecord>();
        // SKU一覧を作成
        mSkuList = new ArrayList<String>();

        try {
            int status = 0;

            // A null response leaves status 0, which falls through to the final branch and is
            // reported as 0.
            if (jsonObject != null) status = (Integer)jsonObject.get("status");

            if (status == 200) {
                boolean isTestPackageNameOZ = mPackageName.indexOf("ozef") != -1;

                if (isTestPackageNameOZ) {
                    Logger.info(TAG, "Oz is true");
                    if (jsonObject.has("entry")) {

                        JSONObject jEntry = (JSONObject)jsonObject.get("entry");

                        if (jEntry != null) {

                            // top Text
                            if (jEntry.has("topText")) {
                                resultJson.put("topText", jEntry.getString("topText"));
                            }

                            // img Type
                            if (jEntry.has("imgType")) {
                                resultJson.put("imgType", jEntry.getString("imgType"));
                            }

                            JSONArray pList = null;
                            if (jEntry.has("productList")) {
                                pList = jEntry.getJSONArray("productList");
                            }

                            // A missing productList gives -1, so the loop does not run and init
                            // still succeeds with an empty SKU list.
                            int productLength = (pList != null)? pList.length() : -1;
                            Logger.info(TAG, "resultProductList productLength = " + productLength);
            
                            for (int i = 0; i < productLength; i++) {
                                JSONObject tmpData = pList.getJSONObject(i);
                                SkuRecord sr = new SkuRecord();

                                if (tmpData.has("productId")) {
                                    sr.sku = tmpData.getString("productId");
                                }

                                if (sr.sku != null) {

                                    if (tmpData.has("price")) {
                                        sr.price = Integer.parseInt(tmpData.getString("price"));
                                    }

                                    if (tmpData.has("coin")) {
                                        sr.coin = Integer.parseInt(tmpData.getString("coin"));
                                    }

                                    if (tmpData.has("status")) {
                                        sr.status = Integer.parseInt(tmpData.getString("status"));
                                    }

                                    // A duplicated productId keeps the last record in the map but
                                    // appears twice in mSkuList.
                                    mSkuRecordHash.put(sr.sku, sr);

                                    mSkuList.add(sr.sku);
                                }
                            }
                        }
                    }

                    Logger.info(TAG, "Setup successful. Querying inventory.");

                    if (resultJson != null) {
                        Logger.info(TAG, "Setup successful. resultJson " + resultJson.toString());
                    }

                    // The message is the JSON text built above, for example
                    // {"topText":"…","imgType":"…"}, or {} when entry is absent.
                    returnInitListener(status, resultJson.toString());

                } else { 
                    JSONArray jEntry = null;

                    if (jsonObject.has("entry")) {

                        // In this branch entry is read as an array of product objects with the
                        // same fields as productList above.
                        jEntry = (JSONArray)jsonObject.get("entry");

                        if (jEntry != null) {

                            for (int i = 0; i < jEntry.length(); i++) {
                                JSONObject tmpData = jEntry.getJSONObject(i);
                                // コンストラクタ
                                SkuRecord sr = new SkuRecord();

                                if (tmpData.has("productId")) {
                                    sr.sku = tmpData.getString("productId");
                                }

                                if (sr.sku != null) {

                                    if (tmpData.has("price")) {
                                        sr.price = Integer.parseInt(tmpData.getString("price"));
                                    }

                                    if (tmpData.has("coin")) {
                                        sr.coin = Integer.parseInt(tmpData.getString("coin"));
                                    }

                                    if (tmpData.has("status")) {
                                        sr.status = Integer.parseInt(tmpData.getString("status"));
                                    }

                                    mSkuRecordHash.put(sr.sku, sr);

                                    mSkuList.add(sr.sku);
                                }
                            }
                        }
                    }
                    Logger.info(TAG, "Setup successful. Querying inventory.");
                    // The non-"ozef" path reports success with a null message.
                    returnInitListener(status, null);                
                }

            } else if (status == 404) {
                // 404 means the server has no products for this app and is turned into the no-item
                // message.
                returnInitListener(404,
                                   mAct.getString(R.string.SGP_MSG_ERR_NO_ITEM));
            } else {
                returnInitListener(status, null);
            }

        } catch (JSONException ex) {
            Logger.error(TAG, ex.getMessage());
            returnInitListener(-1, null);
        }
    }

    /**
     * Google play(Billing)から商品一覧を取得する。
     * 
     * @return 商品一覧（キーはSKU）
     */
    private HashMap<String, SkuDetails> getProductListFromGoogle(ArrayList<String> skuList) {

        // Returns a SKU-to-details map, or null when there is no binder, the remote call fails,
        // the response code is not OK or parsing fails. Only SKUs the store returned become keys.
        Logger.info(TAG, "getProductListFromGoogle");

        HashMap<String, SkuDetails> skuDetailsHash = null;

        if (mIInAppBillingService == null) {
            return skuDetailsHash;
        }

        Bundle params = null;

        try {
            ArrayList<String> tmp = new ArrayList<String>();
            // The ID list begins with the current time in milliseconds written as decimal digits,
            // followed by the server SKUs.
            tmp.add(String.format(Locale.US, "%d", Calendar.getInstance().getTimeInMillis()));
            
            if (skuList != null) {
                tmp.addAll(skuList);
            }

            params = new Bundle();
            params.putStringArrayList("ITEM_ID_LIST", tmp);
        } catch (Exception e) {
            e.printStackTrace();
            return skuDetailsHash;
        }


        Bundle response = null;

        try {
            // A synchronous binder call made on the caller's thread, which here is the thread that
            // called getProductList.
            response = mIInAppBillingService.getSkuDetails(3, mPackageName, ITEM_TYPE_INAPP, params);
            Logger.info(TAG, "response = " + response);

        } catch (RemoteException e) {
            e.printStackTrace();
            return skuDetailsHash;
        }

        try {
            // Any code other than OK leaves the result null. A missing details list throws inside
            // the loop and is caught below, which also leaves it null.
            if (response.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK) {

                ArrayList<String> responseList = response.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                HashMap<String, SkuDetails> tmpHash = new HashMap<String, SkuDetails>(); 

                for (String thisResponse : responseList) {
                    // Each entry is a JSON string parsed by SkuDetails; a parse failure aborts the
                    // whole map.
                    SkuDetails details = new SkuDetails(ITEM_TYPE_INAPP, thisResponse);
                    tmpHash.put(details.getSku(), details);
                }

                skuDetailsHash = tmpHash;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return skuDetailsHash;
    }

    /**
     * Needs a successful init. Trace: mSkuList [a,b,c] with store details for b and c gives the
     * list [b,c] and positions {b:0,c:1}, and then 200 after owned purchases are replayed. The
     * list is also stored in the application under "SkuDetailsList".
     */
    public void getProductList(GetProductListListener listener) {

        Logger.info(TAG, "getProductList");

        // The listener argument is not stored on this path. Only a listener left from an earlier
        // call could hear -1, and destroy runs in either case.
        if (mIsCanUseBilling <= 0) {
            // 失敗：null
            returnGetProductListListener(-1, null);
        } else {

            this.mGetProductListListener = listener;

            // Google Playから返す商品のDetail（キーはSKU）
            HashMap<String, SkuDetails> skuDetailsHash = getProductListFromGoogle(mSkuList);
            // When the store lookup fails, -1 is reported only if an earlier call had built a
            // non-empty details list. Otherwise the listener stays stored without being called.
            if (skuDetailsHash == null) {
                if (mSkuDetailsList != null && mSkuDetailsList.size() > 0) {
                    // 失敗：null
                    returnGetProductListListener(-1, null);
                }
            } else {
                // 商品Detail一覧と位置の対応を作成
                mSkuDetailsList = new ArrayList<SkuDetails>();
                mSkuDetailsPos = new HashMap<String, Integer>();

                // Skuから該当Detailsを取得（Skuソート一覧）
                if (mSkuList != null) {
                    for (int i = 0; i < mSkuList.size(); i++) {
                        SkuDetails details = skuDetailsHash.get(mSkuList.get(i));
                        // Skuがなければこのアプリでは利用しない
                        if (details != null) {
                            // The position is recorded before the add, so it equals the new
                            // element's index.
                            mSkuDetailsPos.put(details.getSku(), mSkuDetailsList.size());
                            mSkuDetailsList.add(details);
                        }
                    }

                    // 商品一覧を管理
                    mApplication.put("SkuDetailsList", mSkuDetailsList);
                }

                // The outcome checks, the purchase replay and the callback all run only when a
                // listener was passed in.
                if (mGetProductListListener != null) {
                    if (mSkuList != null && mSkuList.size() > 0 && mSkuDetailsList.size() == 0) {
                        String errMsg = mAct.getString(R.string.SGP_MSG_ERR_NO_ITEM);
                        
                        // skuDetailsHash is non-null here. A non-empty map with no matching SKU
                        // means the store returned products, but none of them are in the server
                        // list.
                        if (skuDetailsHash != null && skuDetailsHash.size() > 0) {
                            // 別アプリの一覧が来ている
                            Logger.error(TAG, "別アプリの一覧が来ている");
                            errMsg = mAct.getString(R.string.SGP_MSG_ERR_NO_RETURN_GOOGLE);
                        }

                        // 登録した商品が１つも来なかった
                        returnGetProductListListener(404, errMsg);
                    } else if (mSkuDetailsList.size() == 0) {
                        // 返す商品は０件
                        returnGetProductListListener(404,
                                                     mAct.getString(R.string.SGP_MSG_ERR_NO_ITEM));
                    } else {
                        // Runs before the 200 callback and makes synchronous remote calls, so
                        // owned items are recorded and consumed before the caller sees success.
                        checkPurchasesList();

                        returnGetProductListListener(200, null);
                    }
                }
            }
        }
    }
    
    /**
     * One-shot like returnInitListener. Any code other than 200 unbinds the service, so a buyItem
     * afterwards ends in -1 from buyItemForGoogle.
     */
    private void returnGetProductListListener(int code, String msg) {
        if (mGetProductListListener != null) {
            mGetProductListListener.onFinished(code, msg);
        }
        
        mGetProductListListener = null;

        if (code != 200) {
            // 商品リストの取得は成功でなければdestroy呼び出す
            destroy();
        }
    }

    /**
     * 所有アイテムの購入レシートデータを作成してPFサーバーに送信し、
     * Google側で消費済みにする。
     */
    private void checkPurchasesList() {
        // For each owned item, builds a receipt and saves it through SgpPfSender. A new save (0)
        // sends a purchase event to analytics, an existing receipt (1) is only logged, and every
        // item is then consumed whatever the save code. Consume results are only logged.
        Logger.debug(TAG, "checkPurchasesList");

        HashMap<String, Purchase> purchaseHash = getPurchasesListFromGoogle();

        // The sender is created before the null check below, so it exists even when the owned-item
        // lookup fails, and later purchase results can use it.
        if (mPfSender == null) {
            // PFサーバーへの送信処理を用意する
            mPfSender = new SgpPfSender(mAct);
        }

        // 最新状態のレシートに抜けがないかチェック（レシートに未登録ものがないか）
        Logger.debug(TAG, "所有アイテムのレシートを作成");

        if (purchaseHash == null) {
            return;
        }

        // HashMap iteration order is unspecified, so receipts are saved and consumed in no fixed
        // order.
        Iterator<Map.Entry<String, Purchase>> iterator  = purchaseHash.entrySet().iterator();

        while (iterator.hasNext()) {
            Logger.debug(TAG, "checkPurchasesList レシートデータを作成してPFサーバーに送る");

            Map.Entry<String, Purchase> mapEntry = iterator.next();

            Purchase purchase = mapEntry.getValue();

            if (purchase != null) {
                String receiptData = SgpPfSender.makeData(mAct, null, purchase.getOriginalJson(), purchase.getSignature());
                Logger.debug(TAG, "checkPurchasesList senderData = " + receiptData);
                String title = purchase.getOrderId();

                Logger.debug(TAG, "checkPurchasesList title = " + title);

                int saveCode = mPfSender.saveReceiptData(receiptData, title);

                switch (saveCode) {
                    case 0:
                        Logger.info(TAG, "レシート登録完了:" + title);

                        // Prices come from the server record; a SKU missing from the server list
                        // is reported with price 0.
                        SkuRecord sr = mSkuRecordHash.get(purchase.getSku());
                        if (sr == null) {
                            sr = new SkuRecord();
                            sr.sku = purchase.getSku();
                            sr.price = 0;
                        }

                        // 広告SDKに購入を通知する
                        if (mApplication.getAnalyticsManager() != null) {
                            Logger.info(TAG, "広告SDK: sr.sku " + sr.sku + " sr.price = " + sr.price);
                            mApplication.getAnalyticsManager().trackPurchaseFinished(mAct, mApplication.getAuthCode(), sr.sku, sr.price);
                        }
                        break;
                    case 1:
                        Logger.warn(TAG, "レシートが既存:" + title);
                        break;

                    default:
                        break;
                }

                int resCode = consumeItem(purchase);
                Logger.info(TAG, "consumeItem res = " + resCode);
            }
        }
    }

    /**
     * 所有中のアイテムのレシートデータを取得する。
     * 
     * @return アイテムレシート一覧（キーはsku）
     */
    private HashMap<String, Purchase> getPurchasesListFromGoogle() {

        // Returns the owned in-app items keyed by SKU, or null when there is no binder, the call
        // fails, the response code is not OK or parsing throws.
        Logger.info(TAG, "getPurchasesListFromGoogle");

        Bundle response = null;

        HashMap<String, Purchase> purchaseHash = null;

        if (mIInAppBillingService != null) {

            try {
                /* Google Billing API ver. 3 */
                response = mIInAppBillingService.getPurchases(3, mPackageName, ITEM_TYPE_INAPP, null);

            } catch (RemoteException e) {
                e.printStackTrace();
                return purchaseHash;
            }

            try {
                Logger.info(TAG, "getPurchasesListFromGoogle response = " + response);

                int code = response.getInt(RESPONSE_CODE);
                Logger.info(TAG, "getPurchasesListFromGoogle responseCode = " + code);

                if (code == BILLING_RESPONSE_RESULT_OK) {
                    HashMap<String, Purchase> tmpHash = new HashMap<String, Purchase>();

                    ArrayList<String> data = response.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                    ArrayList<String> sign = response.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

                    if (data != null && sign != null) {
                        for (int i = 0; i < data.size(); i++) {
                            // Data and signature lists are matched by index. A signature list
                            // shorter than the data list throws, is caught below, and the method
                            // returns null.
                            Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.get(i), sign.get(i));
                            Logger.info(TAG, "purchase.getSku() = " + purchase.getSku() + " price " + purchase.toString());
                            // Keyed by SKU, so two owned entries with the same SKU keep only the
                            // later one.
                            tmpHash.put(purchase.getSku(), purchase);
                        }
                    }

                    purchaseHash = tmpHash;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return purchaseHash;
    }

    /**
     * 指定された商品を購入する。
     * 
     * @param sku 購入したい商品のSKU
     * @return 0: 購入開始, 1: 購入処理中, -1: 失敗
     */
    public int buyItem(BuyItemListener listener, String sku) {
        // The listener is stored before the lock check, so a call that returns 1 still replaces
        // the listener of the purchase already in progress.
        Logger.info(TAG, "buyItem " + sku);

        mBuyItemListener = listener;

        long now = Calendar.getInstance().getTimeInMillis();

        // mPurchaseStartTime holds the start time of the last purchase and acts as a 30000 ms lock. If
        // a purchase started at time t, a call at t+10000 returns 1 and a call at t+30001
        // proceeds. The lock is released early by resetting it to 0, either on an unknown SKU or
        // when the purchase result arrives.
        if (mPurchaseStartTime < (now - WAIT_TIME) ) {

            mPurchaseStartTime = now;

            Logger.info(TAG, String.format(Locale.US, "lock mSelectedItem:%d", now));

            // 引数のSKUが含まれていない場合はエラーにする
            Integer id = (mSkuDetailsPos != null) ? mSkuDetailsPos.get(sku) : null;

            SkuDetails sd = (id != null) ? mSkuDetailsList.get(id) : null;

            if (sd == null) {
                mPurchaseStartTime = 0;
                return -1;
            } else {
                // The selected SKU is stored in the application until mBillingBuyItemListener
                // clears it with the result.
                mApplication.setSelectedSku(sd);
                // 0 is returned even when buyItemForGoogle fails at once. In that case
                // mBillingBuyItemListener has already released the lock and sent -1 to
                // BuyItemListener before this returns.
                buyItemForGoogle(sku, RC_REQUEST, mBillingBuyItemListener);
                return 0;
            }
        } else {
            return 1;
        }
    }

    /**
     * Google Playに商品購入要求をする。
     * 
     * @param sku 購入したい商品のSKU
     * @param requestCode 購入画面の結果を受け取るリクエストコード
     * @param listener 購入後に呼び出されるリスナ
     */
    public void buyItemForGoogle(String sku,
                                 int requestCode,
                                 BillingBuyItemListener listener) {

        Logger.info(TAG, "buyItemForGoogle sku = " + sku + " requestCode = " + requestCode);

        // Without a binder, for example after destroy, the failure is reported at once and the
        // purchase screen never opens.
        if (mIInAppBillingService == null) {
            if (listener != null) {
                listener.onFinished(-1, null);
            }
            return;
        }

        Bundle apiBundle = null;

        try {
            // The purchase is requested as a consumable in-app item with no developer payload.
            apiBundle = mIInAppBillingService.getBuyIntent(3,
                                                            mPackageName,
                                                            sku,
                                                            ITEM_TYPE_INAPP,
                                                            null);
            // 通常の消費型アイテム購入
        } catch (RemoteException ex) {
            ex.printStackTrace();

            if (listener != null) {
                // 失敗: -1
                listener.onFinished(-1, null);
            }

            apiBundle = null;
        }

        int code;

        try {
            // After a RemoteException the listener already got -1 above; the null bundle then
            // throws here and the catch below reports -1 again.
            code = apiBundle.getInt(RESPONSE_CODE);

            Logger.info(TAG, "buyItemForGoogle code = " + code);

            // On OK the store's purchase screen starts. Its result reaches the activity's
            // onActivityResult, which must pass it to handleActivityResult with this request code.
            if (code == BILLING_RESPONSE_RESULT_OK) {

                // 購入画面を呼び出す
                PendingIntent pendingIntent = apiBundle.getParcelable(RESPONSE_BUY_INTENT);

                // The empty fill-in Intent and the zero flag masks and extra flags start the
                // sender as the store built it.
                mAct.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                requestCode,
                                                new Intent(),
                                                0,
                                                0,
                                                0);
             } else {
                 // A non-OK store code, for example 7 for an item already owned, goes to the
                 // listener as it is. mBillingBuyItemListener then reports it as -1 with "7:Item
                 // Already Owned" and unbinds.
                 if (listener != null) {
                     listener.onFinished(code, null);
                 }
             }

         } catch (Exception ex) {
             ex.printStackTrace();

             if (listener != null) {
                 // 失敗: -1
                 listener.onFinished(-1, null);
             }
        }
    }

    /**
     * 購入したアイテムをGoogle側で消費済みにする<br>
     * 
     * @param purchase 消費済みにしたい商品レシート
     */
    public int consumeItem(Purchase purchase) {
        // Returns the store's response code (0 means consumed) or -1 when there is no binder, the
        // token cannot be read or the remote call fails.
        int res = -1;

        if (mIInAppBillingService != null) {
            String token;
            try {
                token = purchase.getToken();
            } catch (Exception ex) {
                ex.printStackTrace();
                return res;
            }

            try {
                res = mIInAppBillingService.consumePurchase(3, mPackageName, token);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            } 
        }

        return res;
    }

    /**
     * A missing RESPONSE_CODE extra counts as OK. A Long value is narrowed to int, and any other
     * type throws, which handleActivityResult does not catch. Intent extras must not be null.
     */
    int getResponseCodeFromIntent(Intent intent) {

        Object responseCode = intent.getExtras().get(RESPONSE_CODE);

        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else {
            throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
        }
    }

    /**
     * Billing codes 0 to 8 map by index, so 7 gives "7:Item Already Owned". Other codes above
     * -1000 give "<code>:Unknown", so -1 gives "-1:Unknown".
     */
    public static String getResponseDesc(int code) {
        String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
                             "3:Billing Unavailable/4:Item unavailable/" +
                             "5:Developer Error/6:Error/7:Item Already Owned/" +
                             "8:Item not owned").split("/");
        String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" +
                                   "-1002:Bad response received/" +
                                   "-1003:Purchase signature verification failed/" +
                                   "-1004:Send intent failed/" +
                                   "-1005:User cancelled/" +
                                   "-1006:Unknown purchase response/" +
                                   "-1007:Missing token/" +
                                   "-1008:Unknown error/" +
                                   "-1009:Subscriptions not available/" +
                                   "-1010:Invalid consumption attempt").split("/");

        String ret;
        
        if (code <= IABHELPER_ERROR_BASE) {
            // index = IABHELPER_ERROR_BASE - code, e.g. -1003 -> 3. Code -1000 gives index 0,
            // "0:OK"; anything past -1010 falls to the unknown text.
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < iabhelper_msgs.length) {
                ret = iabhelper_msgs[index];
            } else {
                ret = String.valueOf(code) + ":Unknown IAB Helper Error";
            }
        } else if (code < 0 || code >= iab_msgs.length) {
            ret = String.valueOf(code) + ":Unknown";
        } else {
            ret = iab_msgs[code];
        }

        return ret;
    }

    /**
     * code is a store response code or -1. A Purchase is passed only with OK, from
     * handleActivityResult.
     */
    public interface BillingBuyItemListener {
        public void onFinished(int code, Purchase purchase);
    }

    /**
     * Receives every purchase outcome from buyItemForGoogle and handleActivityResult. It first
     * releases the buyItem lock and clears the selected SKU, so the next buyItem can start at once
     * whatever the result.
     */
    private BillingBuyItemListener mBillingBuyItemListener = new BillingBuyItemListener() {
        @Override
        public void onFinished(int code, Purchase purchase) {

            Logger.info(TAG, "BillingBuyItemListener onFinished = " + code);

            mPurchaseStartTime = 0;
            mApplication.setSelectedSku(null);            

            switch(code) {
            case BILLING_RESPONSE_RESULT_OK:
                if (purchase != null) {
                    Logger.info(TAG, "レシートデータ作成しPFサーバーに送信");

                    String receiptData = SgpPfSender.makeData(mAct, null, purchase.getOriginalJson(), purchase.getSignature());
                    Logger.info(TAG, "onFinished senderData = " + receiptData);
                    String title = purchase.getOrderId();

                    // mPfSender was created by checkPurchasesList during getProductList.
                    int saveCode = mPfSender.saveReceiptData(receiptData, title);
                    Logger.info(TAG, "saveCode :" + saveCode);

                    switch (saveCode) {
                    case 0:
                        Logger.info(TAG, "レシート登録完了:" + title);

                        SkuRecord sr = mSkuRecordHash.get(purchase.getSku());
                        if (sr == null) {
                            sr = new SkuRecord();

                            sr.sku = purchase.getSku();
                            sr.price = 0;
                        }

                        // 広告SDKに購入を通知する
                        if (mApplication.getAnalyticsManager() != null) {
                            Logger.info(TAG, "広告SDK: sr.sku " + sr.sku + " sr.price = " + sr.price);
                            mApplication.getAnalyticsManager().trackPurchaseFinished(mAct, mApplication.getAuthCode(), sr.sku, sr.price);
                        }

                        break;
                    case 1:
                        Logger.warn(TAG, "レシートが既存:" + title);
                        break;

                    default:
                        break;
                    }

                    // The item is consumed even when the receipt already existed or the save code
                    // was another value, and BuyItemListener hears 0 only after this call.
                    int resCode = consumeItem(purchase);
                    Logger.info(TAG, "consumeItem res = " + resCode);

                    Logger.info(TAG, "finishedPurchase: " + purchase.getSku());

                    if (mBuyItemListener != null) {
                        mBuyItemListener.onFinished(BILLING_RESPONSE_RESULT_OK, null);
                    }
                }
                break;

            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                if (mBuyItemListener != null) {
                    mBuyItemListener.onFinished(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
                    Logger.info(TAG, "onFinished ユーザーキャンセル");
                }
                break;

            // Every other code unbinds the service before notifying the caller, so a later
            // purchase needs a new init. For example, -1 from buyItemForGoogle arrives as
            // "-1:Unknown" and 6 arrives as "6:Error".
            default:
                destroy();
                if (mBuyItemListener != null) {
                    String msg = getResponseDesc(code);
                    Logger.info(TAG, "onFinished msg = " + msg);
                    mBuyItemListener.onFinished(-1, msg);
                }
            }
        }
    };

    /**
     * Returns false for other request codes so the activity can handle them. It returns true for
     * this code even when data is null; in that case nothing is reported and the buyItem lock
     * stays until 30 seconds have passed.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_REQUEST) {
            return false;
        } 

        if (data != null) {
            int code = getResponseCodeFromIntent(data);

            if (code != BILLING_RESPONSE_RESULT_OK) {
                // Response code 2 is reported as a user cancel, so BuyItemListener receives 1
                // instead of -1.
                if (code == 2) code = BILLING_RESPONSE_RESULT_USER_CANCELED; 

                if (mBillingBuyItemListener != null) {
                    mBillingBuyItemListener.onFinished(code, null);
                }
            } else {
                Purchase purchase = null;
                try {
                    String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                    String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
                    // Purchase parses the purchase JSON. A missing or malformed extra ends in -1
                    // instead of OK.
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (mBillingBuyItemListener != null) {
                    if (purchase == null) {
                        mBillingBuyItemListener.onFinished(-1, null);
                    } else {
                        mBillingBuyItemListener.onFinished(BILLING_RESPONSE_RESULT_OK, purchase);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Null until the first resultProductList call; after a failed product request it is an empty
     * list.
     */
    public ArrayList<String> getSkuList() {
        return mSkuList;
    }

    /**
     * Creates an empty map on first access, so callers never receive null.
     */
    public HashMap<String, SkuRecord> getSkuRecordHash() {
        if (mSkuRecordHash == null) {
            mSkuRecordHash = new HashMap<String, SkuRecord>();
        }
        return mSkuRecordHash;
    }

    /**
     * Null until getProductList receives store details; after that it holds only SKUs both the
     * server and the store know.
     */
    public ArrayList<SkuDetails> getSkuDetailsList() {
        return mSkuDetailsList;
    }
}
