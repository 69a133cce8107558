// Stand-in for the Play billing service (In-app Billing v3) that SgpBillingUtility binds with
// ACTION_BIND in PACKAGE. It sells the SKUs a test put in its catalogue (sell), and every purchase
// answers unpaid (RESPONSE_CODE 1, as a user cancel) unless the test's own makePaid(sku) made the
// next purchase of that SKU paid. A paid purchase is owned until consumePurchase.
package stub;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_UNAVAILABLE = 4;
    static final int DEVELOPER_ERROR = 5;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;

    static final String EXTRA_SKU = "sku";
    static final String EXTRA_PACKAGE = "packageName";

    /** SKU -> details JSON, in the order sold. */
    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    /** SKU -> purchases a test has made paid and not yet bought. */
    private static final Map<String, Integer> paid = new HashMap<String, Integer>();
    /** purchase token -> {sku, purchase JSON, signature}. */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    /** SKUs of consumed purchases, in order. */
    private static final List<String> consumed = new ArrayList<String>();
    private static int sequence = 0;
    private static KeyPair keyPair = null;

    /** Forgets the catalogue, paid marks, owned and consumed purchases. */
    public static synchronized void reset() {
        catalogue.clear();
        paid.clear();
        owned.clear();
        consumed.clear();
    }

    /** Puts a SKU on sale, e.g. sell("coin100", "¥120", "100 coins", "100 coins"). */
    public static synchronized void sell(String sku, String price, String title, String description) {
        try {
            JSONObject o = new JSONObject();
            o.put("productId", sku);
            o.put("type", "inapp");
            o.put("price", price);
            o.put("title", title);
            o.put("description", description);
            catalogue.put(sku, o);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Makes the next purchase of this SKU paid (one purchase per call). */
    public static synchronized void makePaid(String sku) {
        Integer n = paid.get(sku);
        paid.put(sku, (n == null) ? 1 : n + 1);
    }

    /** SKUs of purchases owned and not consumed. */
    public static synchronized List<String> ownedSkus() {
        List<String> list = new ArrayList<String>();
        for (String[] p : owned.values()) {
            list.add(p[0]);
        }
        return list;
    }

    /** SKUs of consumed purchases. */
    public static synchronized List<String> consumedSkus() {
        return new ArrayList<String>(consumed);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            if (!supported(apiVersion, type)) {
                answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                return answer;
            }
            ArrayList<String> ids = (skusBundle != null) ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
            if (ids == null) {
                answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
                return answer;
            }
            ArrayList<String> details = new ArrayList<String>();
            synchronized (BillingService.class) {
                for (String id : ids) {
                    JSONObject o = catalogue.get(id);
                    if (o != null) {
                        details.add(o.toString());
                    }
                }
            }
            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            // developerPayload is ignored, so unlike Play the purchase JSON made later never
            // carries a developerPayload field.
            Bundle answer = new Bundle();
            int code;
            synchronized (BillingService.class) {
                if (!supported(apiVersion, type)) {
                    code = BILLING_UNAVAILABLE;
                } else if (!catalogue.containsKey(sku)) {
                    code = ITEM_UNAVAILABLE;
                } else if (ownedSkus().contains(sku)) {
                    code = ITEM_ALREADY_OWNED;
                } else {
                    code = OK;
                }
                sequence++;
            }
            answer.putInt("RESPONSE_CODE", code);
            if (code == OK) {
                Intent buy = new Intent(BillingService.this, BuyActivity.class);
                buy.putExtra(EXTRA_SKU, sku);
                buy.putExtra(EXTRA_PACKAGE, packageName);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, sequence,
                        buy, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT));
            }
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            if (!supported(apiVersion, type)) {
                answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                return answer;
            }
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (BillingService.class) {
                for (String[] p : owned.values()) {
                    data.add(p[1]);
                    signatures.add(p[2]);
                }
            }
            // Unlike Play, the answer has no INAPP_PURCHASE_ITEM_LIST and no continuation token,
            // and every owned purchase comes in one page; packageName is not used, so any app
            // bound here sees the same purchases.
            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (BillingService.class) {
                String[] p = (purchaseToken != null) ? owned.remove(purchaseToken) : null;
                if (p == null) {
                    return ITEM_NOT_OWNED;
                }
                consumed.add(p[0]);
                return OK;
            }
        }
    };

    private static boolean supported(int apiVersion, String type) {
        // Only type inapp with API 3 or higher is supported; Play also accepts subs.
        return apiVersion >= 3 && "inapp".equals(type);
    }

    /**
     * Buys a SKU: RESPONSE_CODE 1 unless a test made it paid, else 0 with the purchase JSON and
     * its signature, and the purchase is owned.
     */
    static synchronized Intent purchase(String packageName, String sku) {
        Intent data = new Intent();
        Integer n = paid.get(sku);
        if (n == null || !catalogue.containsKey(sku)) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return data;
        }
        if (ownedSkus().contains(sku)) {
            data.putExtra("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return data;
        }
        if (n > 1) {
            paid.put(sku, n - 1);
        } else {
            paid.remove(sku);
        }
        try {
            sequence++;
            String token = UUID.randomUUID().toString();
            JSONObject o = new JSONObject();
            o.put("orderId", String.format(java.util.Locale.US, "ORDER.%04d", sequence));
            o.put("packageName", packageName);
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("purchaseToken", token);
            String json = o.toString();
            String signature = sign(json);
            owned.put(token, new String[] {sku, json, signature});

            data.putExtra("RESPONSE_CODE", OK);
            data.putExtra("INAPP_PURCHASE_DATA", json);
            data.putExtra("INAPP_DATA_SIGNATURE", signature);
        } catch (Exception e) {
            data.putExtra("RESPONSE_CODE", 6);
        }
        return data;
    }

    /** SHA256withRSA over the purchase JSON with a key made once per run, Base64. */
    private static String sign(String json) throws Exception {
        // The key pair is made fresh in each process and its public key is never handed out, so
        // signatures cannot be checked against an app's Play licence key, which is the key Play
        // signs with.
        if (keyPair == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            keyPair = g.generateKeyPair();
        }
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(keyPair.getPrivate());
        s.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /**
     * The purchase screen the buy intent opens: buys the SKU it was given and finishes with the
     * result the app reads in onActivityResult.
     */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent data = purchase(getIntent().getStringExtra(EXTRA_PACKAGE), getIntent().getStringExtra(EXTRA_SKU));
            setResult(data.getIntExtra("RESPONSE_CODE", -1) == OK ? RESULT_OK : RESULT_CANCELED, data);
            finish();
        }
    }
}
