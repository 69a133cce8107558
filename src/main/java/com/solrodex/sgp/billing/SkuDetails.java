/*
 * One product's details, built either from a billing-service JSON entry or from values given
 * directly. In both cases the passed item type is used when no type is given.
 */
package com.solrodex.sgp.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品の詳細情報。課金サービスの DETAILS_LIST の1件（JSON）から作るか、
 * ショップの残高行のように値を直接渡して作る。
 */
public class SkuDetails {

	String mSku;
	String mType;
	String mPrice;
	String mTitle;
	String mDescription;


	/**
	 * 課金サービスが返す詳細JSON（productId, type, price, title, description）から作る。
	 * JSONに type がなければ itemType を使う。
	 */
	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		// The fallback applies only when "type" is absent. Other missing keys become "", and text
		// that is not JSON throws.
		mType = o.optString("type", itemType);
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}


	/**
	 * 値を直接指定して作る。itemType は type が null のときに使う。
	 */
	public SkuDetails(String itemType, String sku, String type, String price,
			String title, String description) {
		mSku = sku;
		// Only null falls back; an empty type string is kept as given.
		mType = (type != null) ? type : itemType;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}


	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
