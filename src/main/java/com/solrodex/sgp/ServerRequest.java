/*
 * Runs HTTP requests on a new thread for each call and delivers every outcome to the main looper
 * through one shared Handler. The post overloads all narrow to one private post: form pairs are
 * URL-encoded, and JSON objects or strings are sent as JSON. Every request opens through
 * HttpConnector, gets the same timeouts from setUp, and reads its reply with readBody, which also
 * reads error bodies. Callbacks always run, with null (or status 0) standing for a failed
 * connection, so callers must handle both outcomes.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.HttpConnector;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

/**
 * サーバー通信<br>
 * 通信はバックグラウンドで行い、結果はメインスレッドで返す
 */
public class ServerRequest {

	private static final String TAG = ServerRequest.class.getSimpleName();

	/**
	 * Connect and read limits in milliseconds, so a dead server fails after at most 15 s to
	 * connect plus 30 s with no data.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Bound to the main looper, so every listener below runs on the UI thread whichever thread
	 * finished the request.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * POSTの結果（応答JSONに "status" = HTTPステータスを加えたもの、接続できない場合はnull）
	 */
	public interface PostFinishedListener {
		void onPostFinished(JSONObject result);
	}

	/**
	 * ステータス確認の結果（接続できない場合は 0, null）
	 */
	public interface StatusCallback {
		void onStatus(int status, String result);
	}

	/**
	 * 画像保存の結果（保存先パス、失敗した場合はnull）
	 */
	public interface ResultCallback {
		void onResult(String result);
	}

	/**
	 * The context is not kept, and instances hold no per-request state, so one object can serve
	 * several overlapping requests.
	 */
	public ServerRequest(Context context) {
	}

	/**
	 * フォーム形式（name=value）でPOSTする
	 */
	public void post(PostFinishedListener listener, String url, List<NameValuePair> params) {
		StringBuilder body = new StringBuilder();
		try {
			// Joins pairs as name=value with '&'. For example, (a,"x y") and (b,null) encode to
			// "a=x+y&b=". A null value is sent as an empty value.
			for (NameValuePair pair : params) {
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
				body.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
			Logger.error(TAG, e.getMessage());
		}
		post(listener, url, body.toString(), "application/x-www-form-urlencoded;charset=UTF-8");
	}

	/**
	 * JSONをPOSTする
	 */
	public void post(PostFinishedListener listener, String url, JSONObject json) {
		post(listener, url, json.toString());
	}

	/**
	 * JSON文字列をPOSTする
	 */
	public void post(PostFinishedListener listener, String url, String json) {
		post(listener, url, json, "application/json;charset=UTF-8");
	}

	private void post(final PostFinishedListener listener, final String url, final String body, final String contentType) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject result = null;
				HttpURLConnection connection = HttpConnector.openConnection(url);
				try {
					setUp(connection, url);
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", contentType);
					OutputStream out = connection.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					int status = connection.getResponseCode();
					// Reads the body for any status, including 4xx/5xx error pages, so a server
					// error still produces a result object rather than null.
					String text = new String(readBody(connection, status), "UTF-8").trim();
					try {
						// A body that is not a JSON object, such as an empty string or an array,
						// becomes an empty object. The caller then sees only "status", for example
						// {"status":204}.
						result = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
					} catch (JSONException e) {
						result = new JSONObject();
					}
					result.put("status", status);
				} catch (Exception e) {
					Logger.error(TAG, "post " + url + " " + e.getMessage());
					// Any failure before a result exists, including a null connection or an
					// unreachable host, yields null. Listeners check for null before reading
					// "status".
					result = null;
				} finally {
					if (connection != null) connection.disconnect();
				}
				final JSONObject response = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPostFinished(response);
					}
				});
			}
		}).start();
	}

	/**
	 * URLのHTTPステータスを確認する
	 */
	public void requestStatus(final StatusCallback callback, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = 0;
				String text = null;
				HttpURLConnection connection = HttpConnector.openConnection(url);
				try {
					setUp(connection, url);
					int code = connection.getResponseCode();
					text = new String(readBody(connection, code), "UTF-8");
					// Status is set only after the body has been read, so a failure while reading
					// reports 0 with null text rather than a code without a body.
					status = code;
				} catch (IOException e) {
					Logger.error(TAG, "requestStatus " + url + " " + e.getMessage());
					text = null;
				} finally {
					if (connection != null) connection.disconnect();
				}
				final int resultStatus = status;
				final String resultText = text;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onStatus(resultStatus, resultText);
					}
				});
			}
		}).start();
	}

	/**
	 * 画像をダウンロードして保存する
	 */
	public void downloadImage(final ResultCallback callback, final String url, final String savePath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				HttpURLConnection connection = HttpConnector.openConnection(url);
				try {
					setUp(connection, url);
					// Anything other than 200 is treated as a failure and skips the file write, so
					// a redirect or error page is never saved as the image.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("status " + connection.getResponseCode());
					}
					byte[] data = readBody(connection, HttpURLConnection.HTTP_OK);
					File file = new File(savePath);
					File dir = file.getParentFile();
					// Creates missing parent folders. If that fails, the FileOutputStream below
					// throws and the callback gets null.
					if (dir != null && !dir.exists()) dir.mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(data);
					} finally {
						out.close();
					}
					result = savePath;
				} catch (IOException e) {
					Logger.error(TAG, "downloadImage " + url + " " + e.getMessage());
				} finally {
					if (connection != null) connection.disconnect();
				}
				final String path = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(path);
					}
				});
			}
		}).start();
	}

	/**
	 * 接続の確認とタイムアウトの設定
	 */
	private static void setUp(HttpURLConnection connection, String url) throws IOException {
		if (connection == null) throw new IOException("can not open " + url);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
	}

	private static byte[] readBody(HttpURLConnection connection, int status) throws IOException {
		// Codes 400 and above read the error stream, which may be null. In that case an empty
		// array is returned rather than an exception.
		InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (in != null) {
			byte[] chunk = new byte[4096];
			int length;
			while ((length = in.read(chunk)) > 0) {
				buffer.write(chunk, 0, length);
			}
			in.close();
		}
		return buffer.toByteArray();
	}
}
