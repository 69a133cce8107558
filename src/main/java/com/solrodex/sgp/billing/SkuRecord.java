package com.solrodex.sgp.billing;

/**
 * PFサーバーの商品一覧（productid）の1件。数値は文字列で届き、int にして持つ。
 */
public class SkuRecord {

	/** 商品ID（SKU） */
	public String sku;
	/** 価格（円） */
	public int price;
	/** 購入で得られるコイン数 */
	public int coin;
	/** 0: 販売中、それ以外: 準備中 */
	public int status;
	/** 無料アイテムなら true */
	public boolean is_free;
}
