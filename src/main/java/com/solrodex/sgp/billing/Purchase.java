/*
 * Holds one purchase from the billing service. It keeps the raw JSON and signature exactly as
 * received and pulls out orderId, productId and purchaseToken for the getters.
 */
package com.solrodex.sgp.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金サービスが返す購入データ。元のJSONと署名は受け取ったまま保持する。
 */
public class Purchase {

	String mItemType;
	String mOrderId;
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;


	/**
	 * 購入JSON（orderId, productId, purchaseToken）と署名から作る。JSONが読めなければ例外。
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		// optString gives "" for a missing key, so only text that is not JSON throws.
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}


	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + "):" + mOriginalJson;
	}
}
