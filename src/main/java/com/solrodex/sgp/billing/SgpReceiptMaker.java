/*
 * Splits a displayed price string into a currency unit and a numeric amount, and builds a JSON
 * receipt record from a Purchase; SgpPfSender.makeData also uses makePrice.
 */
package com.solrodex.sgp.billing;

import com.solrodex.sgp.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SgpReceiptMaker {

	static final String TAG = SgpReceiptMaker.class.getSimpleName();


	/**
	 * UTF-8でエンコードを行う
	 *
	 * @param target エンコード対象の文字列
	 * @return エンコード後の文字列
	 */
	private static String encodeUtf8(String target) {
		String encodedString = null;
		try {
			encodedString = URLEncoder.encode(target, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedString;
	}


	/**
	 * A null price becomes "0". currency_price takes the number makePrice extracts, while
	 * currency_unit receives the whole input price URL-encoded. Returns null if anything throws.
	 */
	public static String makeData(Purchase purchase, String price) {
		Logger.info(TAG, "makeData purchase.sku = " + purchase.getSku() +
				" price = " + price);

		if (price == null) {
			price = "0";
		}

		try {
			StringBuffer sd = new StringBuffer();

			String[] prices = SgpReceiptMaker.makePrice(price);
			Logger.info(TAG, "makeData price = " + price
					+ " currency_unit = " + prices[0]
					+ " currency_price = " + prices[1]);

			sd.append("{\"currency_price\":\"").append(prices[1]).append("\"");
			sd.append(",\"currency_unit\":\"").append(encodeUtf8(price)).append("\"");
			sd.append(",\"quantity\":\"").append("1").append("\"");
			sd.append(",\"signature_items\":").append(purchase.mOriginalJson);
			sd.append(",\"signature\":\"").append(purchase.mSignature).append("\"");
			sd.append(",\"product_id\":\"").append(purchase.mSku).append("\"");
			sd.append("}");

			return sd.toString();
		} catch (Exception e) {
			Logger.error(TAG, "makeData Exception");
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Returns {unit, amount}, or null only for null input. The number is taken from the front when
	 * the trimmed string starts with a digit and from the end otherwise; the rest is the unit. The
	 * pattern's dot matches any character, so separators stay in the number. Example: "¥1,200"
	 * gives unit "¥" and number "1,200", which becomes "1200"; "$1.99" gives "$" and "1.99".
	 */
	public static String[] makePrice(String pr) {
		String[] prices = null;

		if (pr == null) {
			return prices;		//パラメータなし
		}

		String buy_price = pr.replaceAll("^ +| +$", "");

		String leadingNumber = "^\\d+(?:.\\d+)*";
		String trailingNumber = "\\d+(?:.\\d+)*$";
		String startsWithDigit = "^\\d.*";

		String numberPattern;
		if (buy_price.matches(startsWithDigit)) {
			numberPattern = leadingNumber;
		} else {
			numberPattern = trailingNumber;
		}

		String unitPart = buy_price.replaceFirst(numberPattern, "");
		String numberPart = buy_price.replace(unitPart,"");

		String currency_unit = unitPart;
		currency_unit = currency_unit.replaceAll("^ +| +$", "");

		String currency_price = numberPart;
		currency_price = currency_price.replaceAll("^\\D+|\\D+$", "");
		// Drops commas followed by three digits, so they are read as thousands
		// separators: "1,200" becomes "1200".
		currency_price = currency_price.replaceAll(",(\\d{3})", "$1");
		// Remaining non-digits become underscores; the first turns into the decimal point and the
		// rest are dropped, so "1_99" yields "1.99".
		currency_price = currency_price.replaceAll("\\D", "_");
		currency_price = currency_price.replaceFirst("_", ".");
		currency_price = currency_price.replaceAll("_", "");

		String plainDecimal = "^\\d+(\\.\\d+)?$";
		if (currency_price.matches(plainDecimal) && (currency_unit != null)) {
		} else {
			// 価格として解釈できない場合は入力値をそのまま単位とする
			currency_unit = pr;
			currency_price = "0";
		}

		Logger.info(TAG, "makePrice currency_unit = " + currency_unit
				+ " currency_price = " + currency_price);

		prices = new String[2];
		prices[0] = currency_unit;
		prices[1] = currency_price;

		return prices;
	}


}
