/*
 * Keeps purchase receipts as files in gb/ under the app's files directory. Each file holds an item
 * code, a tab and the payload, with every byte XOR 0xff, so reading applies the same step to
 * restore it. saveReceiptData writes one file per item code, getReceiptDataHash and getReceiptData
 * read them back, and sendReceiptData posts each file to the API's put endpoint through sendData.
 * mSendCount counts posts still awaiting a reply, and the reply that brings it to zero reports
 * mError and mFileCount to the listener. Files are deleted on some status codes; the rest stay for
 * a later send.
 */
package com.solrodex.sgp.billing;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solrodex.sgp.ServerRequest;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpSettings;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class SgpPfSender {

	static final String TAG = SgpPfSender.class.getSimpleName();

	private Context mContext = null;
	/**
	 * Counts posts still awaiting a reply; while it is above zero, sendReceiptData returns at
	 * once.
	 */
	private int mSendCount = 0;
	/**
	 * Number of files found by the last sendReceiptData, reported to the listener whether or not
	 * each post succeeded.
	 */
	private int mFileCount = 0;
	private OnPfSenderListener mListener = null;
	private boolean mError = false;



	public interface OnPfSenderListener {
		void onFinished(boolean error, int count);
	}


	public SgpPfSender(Context context) {
		mContext = context.getApplicationContext();
	}


	/**
	 * With three files, the third reply takes the count from 1 to 0 and fires the listener once. A
	 * stray extra call is clamped back to 0 without firing.
	 */
	private synchronized void decrementSendCount() {
		mSendCount--;
		if (mSendCount == 0) {
			if (mListener != null) {
				mListener.onFinished(mError, mFileCount);
			}
		} else if (mSendCount < 0) {
			mSendCount = 0;
		}
	}


	/**
	 * レシートデータ格納ディレクトリ名取得
	 *
	 * @return ディレクトリのパス
	 */
	private String getReceiptDir() {
		// Returns the absolute files-dir path plus "/gb/" with its trailing slash, creating the
		// directory if absent, so callers can append a file name directly.
		String receiptDir = null;

		try {
			receiptDir = mContext.getFilesDir().getAbsolutePath() + "/gb/";
			File dir = new File(receiptDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return receiptDir;
	}


	/**
	 * Builds the JSON body by plain string concatenation. marketType and currencyPrice go in
	 * unquoted, signatureItems is inserted as-is and so must already be JSON, and only
	 * currencyUnit is URL-encoded. Returns null if any step throws.
	 */
	public static String makeData(Context context,
			String buyData, String signatureItems, String signature) {

		String data = null;

		Logger.info(TAG, "makeData priceData = " + buyData);

		try {
			StringBuffer sd = new StringBuffer();
			SgpSettings settings = SgpSettings.getInstance(context);

			String appId = settings.getAppId();
			String authCode = SgpApplication.getInstance(context).getAuthCode();
			String invCode = SgpApplication.getInstance(context).getInvitationCode();

			String[] prices = null;
			if (buyData != null) {
				prices = SgpReceiptMaker.makePrice(buyData);
			}
			// A null buyData leaves prices null, so the default gives currencyUnit "" and
			// currencyPrice 0.
			if (prices == null) {
				prices = new String[2];
				prices[0] = "";
				prices[1] = "0";
			}
			Logger.info(TAG, "makeData priceData = " + buyData
					+ " currency_unit = " + prices[0]
					+ " currency_price = " + prices[1]);

			sd.append("{\"appId\":\"").append(appId).append("\"");
			sd.append(",\"authCode\":\"").append(authCode).append("\"");
			sd.append(",\"marketType\":").append(settings.getMarketType());
			sd.append(",\"invitationCode\":\"").append(invCode).append("\"");
			sd.append(",\"purchaseItems\":");
			sd.append("{\"currencyPrice\":").append(prices[1]);
			sd.append(",\"currencyUnit\":\"").append(URLEncoder.encode(prices[0], "UTF-8")).append("\"");
			sd.append(",\"quantity\":1}");
			sd.append(",\"signatureItems\":").append(signatureItems);
			sd.append(",\"signature\":\"").append(signature).append("\"");
			sd.append("}");
			data = sd.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}


	@SuppressLint("DefaultLocale")
	private void sendData(final String filePath, String data) {
		Logger.debug(TAG, "sendData");

		ServerRequest req = new ServerRequest(mContext);
		SgpSettings settings = SgpSettings.getInstance(mContext);
		String url = settings.getApiUrl() + "put";
		Logger.debug(TAG, "sendData url = " + url);

		req.post(new ServerRequest.PostFinishedListener() {
			@Override
			public void onPostFinished(JSONObject result) {
				try {
					boolean delete = false;
					int status = 0;

					if (result != null) {
						// A null result leaves status 0, which matches no case, so the file is
						// kept.
						status = ((Integer) result.get("status")).intValue();
					}

					// 201, 430 and 437 all count as done and remove the file. Any other status
					// keeps it without setting mError.
					switch (status) {
					case HttpURLConnection.HTTP_CREATED:
					case 430:
					case 437:
						// 送信データファイルを削除
						delete = true;
						break;
					// 400 marks the batch as failed; its file is deleted only when a listener was
					// given.
					case HttpURLConnection.HTTP_BAD_REQUEST:
						mError = true;
						if (mListener != null) {
							delete = true;
						}
						break;
					}

					if ((delete) && (filePath != null)) {
						new File(filePath).delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Runs after every reply, including one whose handling threw, so the count still
				// reaches zero.
				decrementSendCount();
			}
		}, url, data);

	}


	/**
	 * レシートデータ一覧取得
	 *
	 * @return 商品コードとレシートデータの一覧
	 */
	public HashMap<String, String> getReceiptDataHash() {
		// Reads every file byte by byte, inverts each byte back, and splits at the first tab: the
		// text before it becomes the key and the text after it the value. A later file with the
		// same item code overwrites the earlier entry. Any exception, such as a missing directory
		// or a file without a tab, ends the loop and returns the entries read so far.
		HashMap<String, String> hash = null;

		try {
			hash = new HashMap<String, String>();

			String receiptDir = getReceiptDir();
			File receiptDirFile = new File(receiptDir);
			File[] files = receiptDirFile.listFiles();

			FileInputStream in;
			for (int i = 0; i < files.length; i++) {
				in = new FileInputStream(files[i]);
				if (in != null) {

					// データ読み込み
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] read = new byte[1];
					while (in.read(read) > 0) {
						bos.write(read);
					}
					bos.close();
					in.close();
					byte[] data = bos.toByteArray();

					String datastr = null;
					String itemCode = null;
					if (data != null) {
						// デコード
						for (int j = 0; j < data.length; j++) {
							data[j] = (byte) (data[j] ^ 0xff);
						}

						// 読み込んだバイトデータを文字列に変換
						datastr = new String(data, "UTF-8");
						int pos = datastr.indexOf("\t");
						itemCode = datastr.substring(0, pos);
						datastr = datastr.substring(pos + 1);
					}
					hash.put(itemCode, datastr);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hash;
	}


	/**
	 * レシートデータをメーカーに送信するfile.datを生成
	 *
	 * @return 0:保存成功 1:保存済み -1:エラー
	 */
	@SuppressLint("DefaultLocale")
	public int saveReceiptData(String data, String itemCode) {
		// Returns 1 when the item code is already stored, and then nothing is written. Returns 0
		// after writing and -1 if an exception occurred. mSendCount is held at 1 during the save
		// and reset to 0 in finally.
		int result = 1;

		Logger.info(TAG, "saveReceiptData title = " + itemCode);
		try {
			HashMap<String, String> hash = getReceiptDataHash();
			String value = hash.get(itemCode);
			if (value != null) {		//すでに商品単位の保存あれば以降の処理はなし
				return result;
			}

			result = -1;
			mSendCount = 1;

			StringBuffer sb = new StringBuffer();
			sb.append(itemCode);
			sb.append("\t");
			sb.append(data);

			byte[] bytes = null;
			try {
				bytes = sb.toString().getBytes("UTF-8");		// 文字列から、ＵＴＦ８、コードのバイトデータを生成する。
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (bytes != null) {
				// 保存するときにバイト コードを反転させる
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) (bytes[i] ^ 0xff);
				}

				Calendar cal = Calendar.getInstance();
				long ms = cal.getTimeInMillis();
				String fname = String.format(Locale.US, "%s%d.dat", getReceiptDir(), ms);

				// 暗号化したデータを保存
				FileOutputStream out = new FileOutputStream(fname);
				out.write(bytes);
				out.flush();
				out.close();
			}

			result = 0;
			mError = false;			//エラーなし
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mSendCount = 0;
		}

		return result;
	}


	/**
	 * 保存されたレシートデータを一括送信する
	 */
	public void sendReceiptData(OnPfSenderListener listener) {

		Logger.info(TAG, "sendReceiptData \u30ec\u30b7\u30fc\u30c8\u30c7\u30fc\u30bf\u9001\u4fe1");

		try {
			// While a send is in flight this returns without storing the new listener, so that
			// listener is not called.
			if (mSendCount > 0) {			//すでに送信中
				return;
			}
			mListener = listener;
			mError = false;				//送信エラーなし

			// Without a network connection nothing is sent and the listener is not called.
			if (SgpUtility.isNetworkConnected(mContext)) {
				// ネットワーク接続中なら送信
				// レシートデータ格納ディレクトリ名を取得
				String receiptDir = getReceiptDir();
				File receiptDirFile = new File(receiptDir);
				// Dirにあるファイルを取得して、暗号化したデータをストリームとして取り出す。
				File[] files = receiptDirFile.listFiles();
				// Both counters are set before any post, so an early reply cannot bring mSendCount
				// to zero while files remain. An empty directory leaves it at 0 with no post, so
				// no callback fires.
				mSendCount = files.length;
				mFileCount = mSendCount;

				String datastr = null;
				FileInputStream in;
				for (int i = 0; i < files.length; i++) {
					in = new FileInputStream(files[i]);
					if (in != null) {
						// データ読み込み
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] read = new byte[1];
						while (in.read(read) > 0) {
							bos.write(read);
						}
						bos.close();
						in.close();
						byte[] data = bos.toByteArray();
						if (data != null) {
							// デコード
							for (int j = 0; j < data.length; j++) {
								data[j] = (byte) (data[j] ^ 0xff);
							}
							// 読み込んだバイトデータを文字列に変換
							String decoded = new String(data, "UTF-8");
							// Drops the item code and tab. A file with no tab gives indexOf -1, so
							// the whole decoded text is sent.
							datastr = decoded.substring(decoded.indexOf("\t") + 1);
						}

						Logger.info(TAG, "\u30c7\u30fc\u30bf\u9001\u4fe1");

						// データ送信
						sendData(files[i].getAbsolutePath(), datastr);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * 未送信のレシートデータの商品コード一覧を取得
	 *
	 * @return 改行区切りの商品コード一覧。なければnull
	 */
	public String getReceiptData() {
		// Joins the item codes from getReceiptDataHash with newlines, in HashMap order, which is
		// unspecified. Returns null when no entry was read.
		StringBuffer buf = null;

		try {
			HashMap<String, String> hash = getReceiptDataHash();
			for (String item: hash.keySet()) {
				if (buf == null) {
					buf = new StringBuffer();
				} else {
					buf.append("\n");
				}
				buf.append(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (buf == null) ? null: buf.toString();
	}


}
