/*
 * Opens, without connecting, a connection for the given address, typed as HttpsURLConnection when
 * the string starts with lowercase "https". Returns null on a malformed URL or an I/O failure.
 */
package com.solrodex.sgp.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnector {

	private static final String TAG = HttpConnector.class.getSimpleName();


	/**
	 * 接続インスタンスを開く.
	 */
	public static HttpURLConnection openConnection(String strURL) {
		HttpURLConnection urlCon = null;

		try {
			URL url = new URL(strURL);

			// HTTPSの場合はHttpsURLConnection、それ以外はHttpURLConnectionにキャスト
			if (strURL.startsWith("https")) {
				urlCon = (HttpsURLConnection) url.openConnection();
			} else {
				urlCon = (HttpURLConnection) url.openConnection();
			}
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}

		return urlCon;
	}

}
