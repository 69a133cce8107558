/*
 * Builds the form body for push device registration from token, appId and appKey, each URL-encoded
 * as UTF-8, with null sent as an empty value.
 */
package com.solrodex.sgp.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * プッシュ端末登録のリクエスト本文（フォーム形式）を作る
 */
public class RequestBuilder {

	public static String build(String token, String appId, String appKey) throws UnsupportedEncodingException {
		return "token=" + encode(token) + "&appId=" + encode(appId) + "&appKey=" + encode(appKey);
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
