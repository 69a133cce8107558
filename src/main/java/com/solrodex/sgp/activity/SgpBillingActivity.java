/*
 * Runs an in-app purchase screen. onCreate lays out the title, cancel button, character image and
 * notes from settings. The first onStart creates an SgpBillingUtility and starts a chain of
 * asynchronous callbacks: a successful init (code 200) requests the product list and then the coin
 * balance, and a successful balance reply fills a ListView with sorted SkuDetails through
 * ItemAdapter. In each product row, a tap on the button either calls finishWithResult for free
 * items or starts billing.buyItem for paid ones. Any failing step goes through showError, which
 * destroys the utility and shows a dialog that leads to handleBack. When the package name contains
 * "ozef", a JSON object taken from the init reply replaces the top message and the item icon.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.SkuDetails;
import com.solrodex.sgp.billing.SkuRecord;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.common.AppConfig;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpVersionUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SgpBillingActivity extends SgpBaseActivity {
    static final String TAG = SgpBillingActivity.class.getSimpleName();
    /**
     * The margin arrays are passed to setMargins in left, top, right, bottom order, each value
     * going through SgpImageUtil.getSize with 640 as the second argument.
     */
    private final static int[] faceMargin = {20, 20, 20, 30};
    private final static int[] charMessageMargin = {0, 20, 0, 0};
    private final static int[] notesMargin = {20, 20, 20, 0};
    private final static int[] cancelButtonMargin = {0, 20, 0, 20};
    /**
     * Copied into layoutMode by onCreate; populateItemList treats mode 2 specially and every other
     * value as the in-list balance row.
     */
    private final int defaultLayout = 2;
    private final int initialCount = 0;
    public TextView charMessageView;
    /**
     * Makes onStart create the billing utility only once per activity instance, even though
     * onStart runs again each time the screen returns to the foreground.
     */
    private boolean started = false;
    private AppConfig loader;
    /**
     * ------------------------------------------------------------
     * member変数
     * <p/>
     * ------------------------------------------------------------
     */
    private SgpBillingUtility billing = null;
    /**
     * onCreate resets this to -1, so the balance is shown only after getBalanceFromPf has replied
     * with code 200 and a value of zero or more.
     */
    private int balance = initialCount;

    private int layoutMode = 0;

    /**
     * Holds the product-list reply string exactly as received, and only for "ozef" packages.
     */
    public String productList = null;
    /**
     * Parsed from the init reply string; the UI-thread title update and the icon choice in getView
     * read its "topText" and "imgType" keys.
     */
    public JSONObject configJson = null;

    private String packageName = null;

    /**
     * <pre>
     * エラーダイアログを表示する
     * </pre>
     *
     * @param ecode
     * @param errorMsg
     */
    private void showError(int ecode, String errorMsg) {
        // The utility is destroyed and cleared first, so later callbacks that check billing for
        // null, such as populateItemList, stop instead of building the list.
        if (billing != null) {
            billing.destroy();
        }
        billing = null;

        if (errorMsg == null) {
            // Code 0 gets the network message with suffix SGPBA01; any other code gets the generic
            // message with the code appended, for example 404 gives "CODE:SGPBA404".
            if (ecode == 0) {
                errorMsg = self.getString(R.string.SGP_MSG_ERR_NETWORK) + "\nCODE:SGPBA01";
            } else {
                // Negative codes are folded into 500, so an init result of -2 is shown as
                // "CODE:SGPBA500".
                if (ecode < 0) {
                    ecode = 500;
                }
                errorMsg = self.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPBA" + String.format(Locale.US, "%d", ecode);
            }
        }

        // The dialog's only exit calls handleBack, whichever button id is reported.
        DialogHelper.show(self, new DialogHelper.ButtonListener() {
            @Override
            public void onClick(int id) {
                handleBack();
            }
        }, errorMsg);
    }

    /**
     * <pre>
     * アプリ内課金ユーティリティ初期化
     * </pre>
     */
    private void createBillingUtility() {
        Logger.info(TAG, "makeBillingUtility");

        // Guarded by the null check, so a second call while a utility exists does nothing;
        // showError clears the field, which lets a later call build a fresh one.
        if (billing == null) {
            billing = new SgpBillingUtility(this);
            if (billing == null) {
                // エラー
                showError(-1, null);
            } else {
                final Context activity = this;
                billing.init(new SgpBillingUtility.InitListener() {
                    @Override
                    public void onFinished(int ecode, String errorMsg) {
                        Logger.debug(TAG, "makeBillingUtility onFinished status = " + ecode + " msg = " + errorMsg);
                        // The reply string is parsed as JSON whatever the result code, and before
                        // the switch, so configJson is already set when the code-200 branch reads
                        // it; a parse failure is swallowed and leaves any earlier configJson
                        // unchanged.
                        if (packageName.indexOf("ozef") != -1) {
                            try {
                                configJson = new JSONObject(errorMsg);
                                Logger.debug(TAG, "makeBillingUtility onFinished makingJson.toString() = " + configJson.toString());
                            } catch (JSONException e) {

                            }
                        }

                        switch (ecode) {
                            // On success the top-text update is posted to the UI thread, because
                            // the init callback may run on another thread, and the product list is
                            // requested right away without waiting for that post.
                            case 200:
                                // 初期化終了
                                Logger.debug(TAG, "to getProductList");
                                if (packageName.indexOf("ozef") != -1) {
                                    ((Activity) activity).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (configJson != null && configJson.has("topText")) {
                                                // Title stays null if "topText" cannot be read as a
                                                // string, which makes the branch below fall back to
                                                // the CAPTION_BILLING_CHAR_MESSAGE setting.
                                                String title = null;
                                                try {
                                                    title = configJson.getString("topText");
                                                } catch (JSONException e) {

                                                }
                                                // Nothing else sets the field, so it is looked up here.
                                                if (charMessageView == null) {
                                                    charMessageView = (TextView) findViewById(R.id.sgpBillingCharMessage);
                                                }

                                                if (title != null) {
                                                    Logger.debug(TAG, "タイトル生成 topText = " + title);
                                                    // The two trailing newlines leave a blank line
                                                    // before the balance text that populateItemList
                                                    // appends in layout mode 2.
                                                    charMessageView.setText(title + "\n\n");
                                                } else {
                                                    charMessageView.setText(settings.getValue("CAPTION_BILLING_CHAR_MESSAGE") + "\n\n");
                                                }

                                                charMessageView.invalidate();
                                            }
                                        }
                                    });
                                }
                                requestProductList();
                                break;
                            case -2:
                            default:
                                // エラー
                                showError(ecode, errorMsg);
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * <pre>
     * 商品一覧を問い合わせる
     * </pre>
     */
    private void requestProductList() {
        // Only the product-list failure path matters here: on a non-200 code showError destroys
        // the utility and opens the error dialog.
        billing.getProductList(new SgpBillingUtility.GetProductListListener() {
            @Override
            public void onFinished(int ecode, String errorMsg) {
                Logger.debug(TAG, "getProductList onFinished status = " + ecode + " msg = " + errorMsg);
                switch (ecode) {
                    case 200:
                        if (packageName.indexOf("ozef") != -1) {
                            productList = errorMsg;
                        }
                        break;

                    default:
                        // エラー
                        showError(ecode, errorMsg);
                        break;
                }
            }
        });

        // The balance request is sent right after the product-list request, without waiting for
        // its callback, so the two replies run independently.
        requestBalance();
    }

    /**
     * <pre>
     * 所持コインを問い合わせる
     * </pre>
     */
    private void requestBalance() {
        Logger.debug(TAG, "getBalance");
        // This check matters because showError may already have cleared billing by the time this
        // runs.
        if (billing != null) {
            billing.getBalanceFromPf(new SgpBillingUtility.GetBalanceListener() {
                @Override
                public void onFinished(int ecode, int point) {
                    Logger.info(TAG, "getBalanceFromPf onFinished status = " + ecode + " balance = " + point);
                    switch (ecode) {
                        case 200:
                            // This is the only place balance gets a real value, and the list is
                            // built only at this point, so a failed balance reply leaves the
                            // progress view on screen under the error dialog.
                            balance = point;
                            Logger.info(TAG, "setItemList");
                            populateItemList();
                            break;

                        default:
                            // エラー
                            showError(ecode, null);
                            break;
                    }
                }
            });
        } else {
            Logger.warn(TAG, "mBilling == null");
        }
    }

    /**
     * <pre>
     * アイテムリストを生成する
     * </pre>
     */
    private void populateItemList() {
        // Returns early if an error destroyed the utility before the balance reply arrived.
        if (billing == null) {
            Logger.debug(TAG, "setItemList mBilling == null");
            return;
        }
        ListView listView = (ListView) findViewById(R.id.sgpBillingListView);
        ArrayList<SkuDetails> skuList = billing.getSkuDetailsList();
        // Stays an empty array when the SKU list is missing.
        SkuDetails[] items = new SkuDetails[0];

        // A negative balance, such as the -1 set in onCreate, shows no balance line at all.
        if (balance >= 0) {
            Logger.debug(TAG, "setItemList this.mLayout = " + layoutMode);
            switch (layoutMode) {
                case 2:
                    // In mode 2 the balance is appended to the character message instead of
                    // becoming a row, for example the existing message text plus the
                    // SGP_CAPTION_BALANCE_COIN format filled with 1500.
                    String str = String.format(Locale.US, self.getString(R.string.SGP_CAPTION_BALANCE_COIN), balance);
                    TextView text = (TextView) findViewById(R.id.sgpBillingCharMessage);
                    text.setText(text.getText() + str);
                    break;

                default:
                    // Any other mode adds a pseudo-item that getView recognises when getType()
                    // equals "balance", creating the list first if the utility returned none.
                    if (skuList == null) {
                        skuList = new ArrayList<SkuDetails>();
                    }
                    skuList.add(new SkuDetails("balance", "balance", "balance", String.valueOf(balance), null, null));
                    break;
            }
        }

        if (listView != null && skuList != null) {
            // The list is copied into an array because ItemAdapter and Arrays.sort both work on
            // arrays.
            items = new SkuDetails[skuList.size()];

            for (int i = 0; i < skuList.size(); i++) {
                items[i] = skuList.get(i);
            }

            // Rows are ordered by their getSku() strings, so the balance pseudo-item takes its
            // place by its own sku value, not at a fixed position.
            java.util.Arrays.sort(items, new SkuComparator());
        }

        LinearLayout progress = (LinearLayout) self.findViewById(R.id.sgpBillingProgress);
        // Hiding the progress layout is the step that reveals the finished list.
        progress.setVisibility(View.GONE);

        // The adapter gets the sorted array, or the empty array when nothing was copied.
        ItemAdapter<SkuDetails> adapter = new ItemAdapter<SkuDetails>(this, items);
        listView.setAdapter(adapter);
    }

    /**
     * <pre>
     * タイトルのセットアップ
     * </pre>
     */
    @SuppressLint("NewApi")
    private void setupTitle() {
        TextView title = (TextView) findViewById(R.id.sgpBillingTitle);

        title.setText(settings.getBillingTitle());
        // Text size is given in raw pixels, as returned by SgpImageUtil.getTextSize for the
        // arguments 640 and 24.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, SgpImageUtil.getTextSize(self, 640, 24));

        String color = settings.getValue("BILLING_TITLE_COLOR");
        // The color is applied only when the setting is non-empty; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        if (!TextUtils.isEmpty(color)) {
            title.setTextColor(Color.parseColor(color));
        }

        String titleImage = settings.getBillingTitleImage();
        if (!TextUtils.isEmpty(titleImage)) {
            Drawable img = SgpImageUtil.resizeDrawable(self, settings.getDrawable(titleImage), SgpImageUtil.getDispWidth(self), SgpImageUtil.getSize(self, 640, 74));
            // View.setBackground exists only from API 16, which is the reason for the SuppressLint
            // on this method; older versions use setBackgroundDrawable.
            if (SgpVersionUtils.isJellyBeanAndOver()) {
                title.setBackground(img);
            } else {
                title.setBackgroundDrawable(img);
            }
        }
    }

    /**
     * Creates the AppConfig lazily with the given context on the first call and returns the same
     * instance on every later call.
     */
    public AppConfig getLoader(Context context) {
        if (loader == null) {
            loader = new AppConfig(context);
        }
        return loader;
    }

    /**
     * <pre>
     * キャンセルボタンのセットアップ
     * </pre>
     */
    public void setupCancelButton() {
        Logger.debug(TAG, "makeCancelView");
        ImageButton btnCancel = (ImageButton) findViewById(R.id.sgpBillingButtonCancel);

        String img = settings.getCancelButtonImage();
        // Resizing and margins apply only when a cancel image is configured, but the click
        // listener below is attached in every case.
        if (!TextUtils.isEmpty(img)) {
            int width = SgpImageUtil.getSize(self, 640, 267);
            int height = SgpImageUtil.getSize(self, 640, 71);

            btnCancel.setImageDrawable(SgpImageUtil.resizeDrawable(self, settings.getDrawable(img), width, height));
            // Width and height are written into the existing layout params, so the view takes the
            // resized size at its next layout pass.
            btnCancel.getLayoutParams().height = height;
            btnCancel.getLayoutParams().width = width;
            btnCancel.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((ViewGroup.MarginLayoutParams) btnCancel.getLayoutParams())
                    .setMargins(SgpImageUtil.getSize(this, 640, cancelButtonMargin[0]),
                            SgpImageUtil.getSize(this, 640, cancelButtonMargin[1]),
                            SgpImageUtil.getSize(this, 640, cancelButtonMargin[2]),
                            SgpImageUtil.getSize(this, 640, cancelButtonMargin[3]));

            btnCancel.invalidate();
        }

        // Cancelling leads to the same handleBack path as closing an error dialog.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    /**
     * Sizes the character image and sets margins for the image and the message, plus an optional
     * message color, all from settings keys.
     */
    public void setupFaceImage() {
        String faceImg = settings.getValue("DRAWABLE_BILLING_FACE");

        int width = SgpImageUtil.getSize(self, 640, 200);
        int height = SgpImageUtil.getSize(self, 640, 180);

        Drawable image = SgpImageUtil.resizeDrawable(self, settings.getDrawable(faceImg), width, height);
        ImageView imageView = (ImageView) findViewById(R.id.sgpBillingImageFace);
        imageView.setImageDrawable(image);

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        marginParams.setMargins(SgpImageUtil.getSize(this, 640, faceMargin[0]), SgpImageUtil.getSize(this, 640, faceMargin[1]),
                SgpImageUtil.getSize(this, 640, faceMargin[2]), SgpImageUtil.getSize(this, 640, faceMargin[3]));

        String charMsg = settings.getValue("CAPTION_BILLING_CHAR_MESSAGE");
        TextView messageView = (TextView) findViewById(R.id.sgpBillingCharMessage);
        // For "ozef" packages the message is left for the init callback to fill from configJson or
        // the same setting.
        if (packageName.indexOf("ozef") == -1) {
            messageView.setText(charMsg + "\n\n");
        }

        marginParams = (ViewGroup.MarginLayoutParams) messageView.getLayoutParams();
        marginParams.setMargins(SgpImageUtil.getSize(this, 640, charMessageMargin[0]), SgpImageUtil.getSize(this, 640, charMessageMargin[1]),
                SgpImageUtil.getSize(this, 640, charMessageMargin[2]), SgpImageUtil.getSize(this, 640, charMessageMargin[3]));

        String color = settings.getValue("TEXT_COLOR_BILLING_CHAR_MESSAGE");
        if (!TextUtils.isEmpty(color)) {
            messageView.setTextColor(Color.parseColor(color));
        }
    }

    /**
     * Builds the notes text from three settings values separated by blank lines, and sets the
     * divider image, margins and optional color.
     */
    public void setupNotes() {
        String lineImg = settings.getValue("DRAWABLE_BILLING_LINE");

        Drawable lineImage = settings.getDrawable(lineImg);
        ImageView line = (ImageView) findViewById(R.id.sgpBillingLine);
        line.setImageDrawable(lineImage);

        String note = settings.getValue("SGP_CAPTION_BILLING_NOTES1") + "\n\n";
        note += settings.getValue("SGP_CAPTION_BILLING_NOTES2") + "\n\n";
        note += settings.getValue("SGP_CAPTION_BILLING_NOTES3");
        TextView attention = (TextView) findViewById(R.id.sgpBillingAttention);
        attention.setText(note);

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) attention.getLayoutParams();
        marginParams.setMargins(SgpImageUtil.getSize(this, 640, notesMargin[0]), SgpImageUtil.getSize(this, 640, notesMargin[1]),
                SgpImageUtil.getSize(this, 640, notesMargin[2]), SgpImageUtil.getSize(this, 640, notesMargin[3]));

        String color = settings.getValue("TEXT_COLOR_BILLING_NOTES");
        if (!TextUtils.isEmpty(color)) {
            attention.setTextColor(Color.parseColor(color));
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "onActivityResult " + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.debug(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * <pre>
     *  (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     * </pre>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate");

        // The loader is created before super.onCreate runs, so it exists before the base class's
        // onCreate runs.
        loader = this.getLoader(this);

        // Every "ozef" check in this class tests the package name stored here.
        packageName = getApplicationContext().getPackageName();
        loader.getDrawable("DRAWABLE_BILLING_FACE");
        // Mode 2 puts the balance inside the character message instead of adding a list row.
        this.layoutMode = defaultLayout;

        super.onCreate(savedInstanceState);
        // The content view must be set before the setup methods, because each of them looks up
        // views with findViewById.
        setContentView(R.layout.sgp_billing2_activity_layout);

        setupTitle();
        setupCancelButton();
        setupFaceImage();
        setupNotes();

        // Set after setup so that the balance counts as unknown until getBalanceFromPf reports
        // success.
        this.balance = -1;
    }

    /**
     * <pre>
     *  (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     * </pre>
     */
    @Override
    public void onDestroy() {
        // The utility is destroyed before super.onDestroy, and the field is cleared so that late
        // callbacks find it null.
        if (billing != null) {
            billing.destroy();
        }
        billing = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Billing setup starts at the first onStart, after onCreate has built all the views it
        // later fills.
        if (!started) {
            started = true;
            Logger.debug(TAG, "makeBillingUtility");
            createBillingUtility();
        }
    }

    /**
     * <pre>
     *  (non-Javadoc)
     * @see com.solrodex.sgp.SgpBaseActivity#onStop()
     * </pre>
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A raw Comparator that casts both arguments to SkuDetails and orders them by the natural
     * String order of getSku().
     */
    class SkuComparator implements Comparator {
        @Override
        public int compare(Object obj, Object obj2) {
            SkuDetails sku1 = (SkuDetails) obj;
            SkuDetails sku2 = (SkuDetails) obj2;
            return sku1.getSku().compareTo(sku2.getSku());
        }
    }

    /**
     * Serves a fixed array of rows that is given at construction; getView casts each element to
     * SkuDetails and reads the enclosing activity's billing, settings and balance.
     */
    class ItemAdapter<T> extends BaseAdapter {
        private final LayoutInflater inflater;
        private final T[] items;

        /**
         * <pre>
         *  コンストラクタ
         * </pre>
         *
         * @param context
         * @param items
         */
        public ItemAdapter(Context context, T[] items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // An empty array gives zero rows, which leaves the list blank.
            return this.items.length;
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public T getItem(int position) {
            return this.items[position];
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, because items have no numeric id.
            return position;
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view;
            // A new row is inflated with no parent on each call, so layout params from the
            // ListView are not applied during inflation.
            view = inflater.inflate(R.layout.sgp_billing_listview_layout, null);

            // Type 0 marks a product row and type 1 the balance row; it picks the row background
            // further down.
            int type = 0;
            ItemHolder holder = null;
            // getSkuRecordHash never returns null, so the fallback below is only defensive.
            HashMap<String, SkuRecord> map = billing.getSkuRecordHash();

            if (map == null) {
                map = new HashMap<String, SkuRecord>();
            }

            SkuDetails sku = (SkuDetails) getItem(index);
            if (sku != null) {
                // The balance row hides the icon, the button and the sub-text, and centres the
                // formatted coin count.
                if (sku.getType().compareTo("balance") == 0) {
                    type = 1;
                    holder = new ItemHolder();
                    holder.icon = (ImageView) view.findViewById(R.id.sgpBillingIcon);
                    holder.icon.setVisibility(View.GONE);
                    holder.button = (Button) view.findViewById(R.id.sgpBillingBtn);
                    holder.button.setVisibility(View.GONE);
                    holder.itemText = (TextView) view.findViewById(R.id.sgpBillingItem);

                    String str = String.format(Locale.US, self.getString(R.string.SGP_CAPTION_BALANCE_COIN), balance);
                    holder.itemText.setText(str);
                    String color = settings.getValue("POSSESS_POINT_TEXT_COLOR");
                    if (!TextUtils.isEmpty(color)) {
                        holder.itemText.setTextColor(Color.parseColor(color));
                    } else {
                        holder.itemText.setTextColor(Color.WHITE);
                    }

                    holder.itemText.setGravity(android.view.Gravity.CENTER);
                    holder.subItemText = (TextView) view.findViewById(R.id.sgpBillingSubItem);
                    holder.subItemText.setVisibility(View.GONE);
                } else {
                    // Products with no matching SkuRecord leave holder null, so the row is
                    // returned as inflated, with no tag, background or listener.
                    final SkuRecord record = map.get(sku.getSku());
                    if (record != null) {
                        holder = new ItemHolder();
                        holder.icon = (ImageView) view.findViewById(R.id.sgpBillingIcon);

                        // アイコン表示
                        String icon = settings.getItemIconImage();
                        // For "ozef" packages a readable configJson "imgType" value replaces the
                        // icon from settings; a read failure keeps the settings icon.
                        if (packageName.indexOf("ozef") != -1) {
                            if (configJson != null && configJson.has("imgType")) {
                                try {
                                    icon = configJson.getString("imgType");
                                } catch (JSONException e) {

                                }
                            }
                        }

                        if (!TextUtils.isEmpty(icon)) {
                            Drawable image = settings.getDrawable(icon);
                            holder.icon.setImageDrawable(image);
                        }

                        holder.button = (Button) view.findViewById(R.id.sgpBillingBtn);

                        String buttonTextColor = settings.getButtonTextColor();
                        if (!TextUtils.isEmpty(buttonTextColor)) {
                            holder.button.setTextColor(Color.parseColor(buttonTextColor));
                        }

                        String buttonBackground = settings.getButtonBackgroundImage();
                        if (!TextUtils.isEmpty(buttonBackground)) {
                            Drawable background = settings.getDrawable(buttonBackground);
                            holder.button.setBackgroundDrawable(background);
                            holder.button.invalidate();
                        }

                        // Status 0 means the item can be bought; any other status hides the button
                        // and shows the in-preparation caption instead.
                        if (record.status == 0) {
                            // ボタンに価格を表示
                            holder.button.setText(sku.getPrice());
                            // ボタンを押したときの処理
                            holder.button.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // A free item ends the screen with result code 1 without
                                    // calling billing; a paid item starts buyItem for this row's
                                    // sku.
                                    if (record.is_free) {
                                        // 無料アイテムの場合
                                        finishWithResult(1, null);
                                    } else {
                                        // 有料アイテムの場合
                                        billing.buyItem(new SgpBillingUtility.BuyItemListener() {
                                            @Override
                                            public void onFinished(int ecode, String errorMsg) {
                                                Logger.debug(TAG, "BuyItemListener onFinished status = " + ecode + " msg = " + errorMsg);
                                                // 課金処理終了
                                                switch (ecode) {
                                                    // コイン取得成功
                                                    case SgpBillingUtility.BILLING_RESPONSE_RESULT_OK:
                                                        finishWithResult(0, null);
                                                        break;
                                                    case SgpBillingUtility.BILLING_RESPONSE_RESULT_USER_CANCELED:
                                                        // 特に処理なし
                                                        break;
                                                    default:
                                                        // エラー
                                                        if (errorMsg == null) {
                                                            errorMsg = self.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPBA02";
                                                        }
                                                        DialogHelper.show(self, new DialogHelper.ButtonListener() {
                                                            @Override
                                                            public void onClick(int id) {
                                                                handleBack();
                                                            }
                                                        }, errorMsg);
                                                        break;
                                                }
                                            }
                                        }, sku.getSku());
                                    }
                                }
                            });
                        } else {
                            // 当面の間表示しない
                            holder.button.setVisibility(View.GONE);
                        }

                        holder.subItemText = (TextView) view.findViewById(R.id.sgpBillingSubItem);

                        String title = sku.getTitle();
                        int pos = title.indexOf("(");
                        // The title is cut before its first "(" only when that bracket is not the
                        // first character; for example "Gold Pack (App)" becomes "Gold Pack ",
                        // with its trailing space kept.
                        if (0 < pos) {
                            title = title.substring(0, pos);
                        }

                        // "ozef" packages show the SKU description as the sub-text; other packages
                        // show the trimmed title.
                        if (packageName.indexOf("ozef") != -1) {
                            holder.subItemText.setText(sku.getDescription());
                        } else {
                            holder.subItemText.setText(title);
                        }


                        holder.itemText = (TextView) view.findViewById(R.id.sgpBillingItem);
                        if (record.status == 0) {
                            if (record.is_free) {
                                // 無料アイテムの場合（コインとは関係ないテキストをセット）
                                holder.itemText.setText(sku.getDescription());
                            } else {
                                // 有料アイテムの場合（コイン取得数をセット）
                                String strCoinUnit = settings.getValue("COIN_UNIT");

                                Logger.debug(TAG, "strCoinUnit = " + strCoinUnit);
                                // 各国通貨表記はFormatModifierの指定子を使用して桁区切りを行う
                                String itemMsg = String.format(Locale.US, "GET %1$,d %2$s", record.coin, strCoinUnit);
                                holder.itemText.setText(itemMsg);
                            }
                        } else {
                            // 未登録アイテム表示
                            holder.itemText.setText(self.getString(R.string.SGP_CAPTION_IN_PREPARATION));
                        }
                    }
                }


                if (holder != null) {
                    view.setTag(holder);

                    // Product rows get the configured item background image; the balance row gets
                    // a plain color, falling back to a fixed ARGB value when
                    // POSSESS_POINT_BACKGROUND_COLOR is empty.
                    switch (type) {
                        case 0:
                            String back = settings.getItemBackgroundImage();
                            view.setBackgroundDrawable(settings.getDrawable(back));
                            break;

                        case 1:
                            String color = settings.getValue("POSSESS_POINT_BACKGROUND_COLOR");
                            if (!TextUtils.isEmpty(color)) {
                                view.setBackgroundColor(Color.parseColor(color));
                            } else {
                                view.setBackgroundColor(Color.parseColor("#ff482500"));
                            }
                            break;

                    }

                    RelativeLayout base = (RelativeLayout) view.findViewById(R.id.sgpBillingListBase);
                    // Setting a listener, even an empty one, makes the base layout clickable, so
                    // taps on it are consumed there and do nothing.
                    base.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                }
            }
            return view;
        }

        /**
         * Holds the row's looked-up views; getView stores it as the view tag but builds a new one
         * on every call.
         */
        class ItemHolder {
            ImageView icon;
            Button button;
            TextView itemText;
            TextView subItemText;
        }
    }
}
