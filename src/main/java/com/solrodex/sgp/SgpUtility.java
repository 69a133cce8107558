package com.solrodex.sgp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpHistoryActivity;
import com.solrodex.sgp.activity.SgpOauthActivity;
import com.solrodex.sgp.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ライブラリのUtility
 */
public class SgpUtility {
	/**
	 * ログ出力用タグ
	 */
	private static final String logTag = SgpUtility.class.getSimpleName();

	/**
	 * 購入画面起動
	 * 
	 * @param activity
	 *            呼び出し元のActivity
	 */
	public static void startBilling(Activity activity) {
		// The null check below only guards the class-name log; the launch is attempted either way,
		// and any exception from it is caught and recorded.
		Logger.info(logTag, "startBilling");
		if (activity != null) {
			Logger.warn(logTag, "activity = " + activity.getClass().getSimpleName());
		}

		try {
			// Request code 1 marks billing; the OAuth variants use 2 to 4 and history uses 5, so
			// the caller's onActivityResult can tell which screen returned.
			Intent intent = new Intent(activity.getApplicationContext(), SgpBillingActivity.class);
			activity.startActivityForResult(intent, 1);
		} catch (Exception e) {
			Logger.error(logTag, "startActivityForResult");
			recordError(activity, e.getMessage());
		}
	}

	/**
	 * OAuth画面起動
	 * 
	 * @param activity
	 *            呼び出し元のActivity
	 * @param requestCode
	 *            requestCode
	 */
	private static void startOauthActivity(Activity activity, int requestCode) {
		// The request code goes both into the "requestCode" extra, so the OAuth screen can tell
		// which variant was asked for, and into startActivityForResult, so the result comes back
		// under it. Failures are written to the SgpSettings error log instead of being thrown.
		try {
			Intent intent = new Intent(activity.getApplication(), SgpOauthActivity.class);
			intent.putExtra("requestCode", requestCode);
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			recordError(activity, e.getMessage());
		}
	}

	/**
	 * OAuth画面起動(requestCode 2)
	 * 
	 * @param activity
	 *            呼び出し元のActivity
	 */
	public static void startOauth(Activity activity) {
		// Passes the same Activity through, so the result arrives under request code 2.
		startOauthActivity(activity, 2);
	}

	/**
	 * OAuth画面起動(requestCode 3)
	 * 
	 * @param activity
	 *            呼び出し元のActivity
	 */
	public static void startOauthWithCode3(Activity activity) {
		startOauthActivity(activity, 3);
	}

	/**
	 * OAuth画面起動(requestCode 4)
	 * 
	 * @param activity
	 *            呼び出し元のActivity
	 */
	public static void startOauthWithCode4(Activity activity) {
		startOauthActivity(activity, 4);
	}
	
	/**
	 * 決済履歴画面起動
	 * 
	 * @param activity
	 *            呼び出し元のActivity
	 */
	public static void startHistory(Activity activity) {
		// Matches the OAuth pattern: code 5 is sent as an extra and used as the result code, and
		// failures are recorded rather than thrown.
		try {
			Intent intent = new Intent(activity.getApplication(), SgpHistoryActivity.class);
			intent.putExtra("requestCode", 5);
			activity.startActivityForResult(intent, 5);
		} catch (Exception e) {
			recordError(activity, e.getMessage());
		}
	}

	/**
	 * ネイティブのNTチェック結果の取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return true:チェック結果が0以外 false:チェック結果が0
	 */
	public static boolean isNT(Context context) {
		// Any nonzero native result counts as true; only zero gives false.
		return (0 != nativeCheckNT(context));
	}

	/**
	 * ネットワークが接続可能かを判定
	 * 
	 * @param context
	 *            コンテキスト
	 * @return true:接続可 false:接続不可
	 */
	public static boolean isNetworkConnected(Context context) {
		try {
			// A missing manager, no active network or any exception all fall through to false.
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					return ni.isConnected();
				}
			}
		} catch (Exception e) {
			// 取得できない場合は接続不可とする
		}
		return false;
	}

	/**
	 * UserAgentの取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return UserAgent
	 */
	public static String getUserAgent(Context context) {
		SgpSettings instance = SgpSettings.getInstance(context);
		String baseUserAgent = nativeGetUserAgent(context);
		// The build number is appended to the native base string. For example, a base of "X" and
		// build number 12 give "X Build:12"; Locale.US keeps the digits ASCII.
		return baseUserAgent + String.format(Locale.US, " Build:%d", instance.getBuildNumber());
	}

	/**
	 * その他情報のログ出力記録
	 * 
	 * @param context
	 *            コンテキスト
	 * @param message
	 *            設定するメッセージ
	 */
	private static void recordInfo(Context context, String message) {
		// Messages are stored through SgpSettings under this class's tag, not only written to
		// Logger.
		SgpSettings instance = SgpSettings.getInstance(context);
		instance.putInfo(logTag, message);
	}

	/**
	 * エラー情報のログ出力記録
	 * 
	 * @param context
	 *            コンテキスト
	 * @param message
	 *            設定するメッセージ
	 */
	private static void recordError(Context context, String message) {
		SgpSettings instance = SgpSettings.getInstance(context);
		instance.putError(logTag, message);
	}

	/**
	 * 内部/外部メモリが利用可かの判定
	 * 
	 * @param context
	 *            コンテキスト
	 * @param isExternal
	 *            チェックするメモリの種類<br>
	 *            true:外部のチェック、false:内部のチェック
	 * @throws Exception
	 *             使用できない場合
	 */
	protected static void checkStorage(Context context, boolean isExternal) throws Exception {
		// The external storage state is checked even when isExternal is false, so internal reads
		// and writes also fail while external media is unmounted. With a null context only the
		// mount state is checked. A read-only mount throws the same IOException as every other
		// unmounted state.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File dir = null;
			if (context != null) {
				if (isExternal) {
					dir = Environment.getExternalStorageDirectory();
				} else {
					dir = context.getFilesDir();
				}
				if (dir == null) {
					throw new IOException("check android.permission.WRITE_EXTERNAL_STORAGE of uses-permission");
				}
			}
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			throw new IOException("can not use ExternalStorage");
		} else {
			throw new IOException("can not use ExternalStorage");
		}
	}

	/**
	 * 引数の文字列が半角英数のみかチェックする。
	 * 
	 * @param str
	 *            チェック対象文字列
	 * @return true:半角英数のみ、false:半角英数以外の文字あり
	 */
	private static boolean isAlphanumeric(String str) {
		// The pattern uses "*", so the empty string matches and returns true. A single space or a
		// non-ASCII letter makes it return false.
		Pattern pattern = Pattern.compile("^[0-9a-zA-Z]*$");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	/**
	 * 端末IDの取得<br>
	 * アプリ領域と共通領域の先頭行を比較し、片方にしかない場合や異なる場合は揃えて保存する
	 * 
	 * @param context
	 *            Context
	 * @return 取得した端末ID
	 */
	static String getTermId(Context context) throws Exception {
		Logger.debug(logTag, "getTermId");
		try {
			// アプリ領域・共通領域の端末ID
			String strInfoApp = null;
			String strInfoCmn = null;

			// アプリ領域・共通領域のLF単位の格納用
			String[] strAppInfos = null;
			String[] strCmnInfos = null;
			{
				// アプリ領域の端末IDの取得
				Logger.info(logTag, "loadData");
				String strRecvInfoApp = loadData(context, null, false);
				Logger.warn(logTag, "getTermId アプリ領域から取得 strApp length = " + (strRecvInfoApp == null ? 0 : strRecvInfoApp.length()));
				if (strRecvInfoApp != null && strRecvInfoApp.length() > 0) {
					// String.split drops trailing empty strings, so text made only of newlines
					// yields a zero-length array; the length checks cover that case.
					strAppInfos = strRecvInfoApp.split("\n");
					if (strAppInfos != null && strAppInfos.length > 0) {
						String info = strAppInfos[0];
						if (info.trim().length() == 0) {
							info = null;
						}
						if (info == null || isAlphanumeric(info)) {
							// 半角英数のみ or 空 or nullなら
							strInfoApp = info;
						} else {
							// 半角英数以外の文字ありの場合
							strAppInfos[0] = "";
						}
					}
				}
			}
			{
				// 共通領域の端末IDの取得
				String strRecvInfoCmn = loadData(context, null, true);
				Logger.warn(logTag, "getTermId 共通領域から取得 strCmn length = " + (strRecvInfoCmn == null ? 0 : strRecvInfoCmn.length()));
				if (strRecvInfoCmn != null && strRecvInfoCmn.length() > 0) {
					strCmnInfos = strRecvInfoCmn.split("\n");
					if (strCmnInfos != null && strCmnInfos.length > 0) {
						String info = strCmnInfos[0];
						if (info.trim().length() == 0) {
							info = null;
						}
						if (info == null || isAlphanumeric(info)) {
							// 半角英数のみ or 空 or nullなら
							strInfoCmn = info;
						} else {
							// 半角英数以外の文字ありの場合
							strCmnInfos[0] = "";
						}
					}
				}
			}
			// 取得した端末IDの確認
			String ret = null;
			if (strInfoApp != null || strInfoCmn != null) {
				Logger.warn(logTag, "getTermId 端末IDの確認 双方にデータ有り strIdApp = " + strInfoApp + " strIdCmn = " + strInfoCmn);

				boolean saveApp = false;
				boolean saveCmn = false;

				// When only the app ID exists, ret is null here; it is set to the app ID in the
				// copy branch below.
				if (strInfoApp == null || strInfoCmn == null) {
					// どちらか一方にデータがある
					ret = strInfoCmn;
				} else {
					// 双方にデータがある
					if (strInfoApp.compareTo(strInfoCmn) != 0) {
						// アプリ領域と共通領域の端末IDが異なる
						saveApp = true;
						saveCmn = true;
						strInfoApp = null;
					}
					ret = strInfoCmn;
				}
				
				// Example: app "ABC\nfoo=x" and common "XYZ" end with app saved as "XYZ\nfoo=x\n",
				// common saved as "XYZ\n", and "XYZ" returned.
				if (strInfoApp == null) {
					if (strInfoCmn != null) {
						// 共通領域からアプリ領域にコピー
						if (strAppInfos != null && strAppInfos.length > 0) {
							strAppInfos[0] = strInfoCmn;
						} else {
							strAppInfos = new String[] { strInfoCmn };
						}
						saveApp = true;
					}
				} else {
					if (strInfoCmn == null) {// アプリ領域から共通領域にコピー
						if (strCmnInfos != null && strCmnInfos.length > 0) {
							strCmnInfos[0] = strInfoApp;
						} else {
							strCmnInfos = new String[] { strInfoApp };
						}

						saveCmn = true;
						ret = strInfoApp;
					}
				}
				
				// Every line, including the last, is written with a trailing newline; a nonzero
				// save result is only logged as info and does not stop the method.
				if(saveApp){
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < strAppInfos.length; i++) {
						sb.append(strAppInfos[i]).append("\n");
					}
					int result = saveData(context, null, false, sb.toString());
					if (result != 0) {
						recordInfo(context, String.format(Locale.US, "saveData [%d]", result));
					}
				}
				if(saveCmn){
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < strCmnInfos.length; i++) {
						sb.append(strCmnInfos[i]).append("\n");
					}
					int result = saveData(context, null, true, sb.toString());
					if (result != 0) {
						recordInfo(context, String.format(Locale.US, "saveData [%d]", result));
					}
				}
			}

			return ret;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * データの保存
	 * 
	 * @param context
	 *            コンテキスト
	 * @param fileName
	 *            ファイル名
	 * @param isExternal
	 *            true：外部メモリへ保存、false:内部メモリへ保存
	 * @param data
	 *            保存するデータ
	 * @return 成功(0)/失敗(0以外)
	 * @throws Exception
	 */
	public synchronized static int saveData(Context context, String fileName, boolean isExternal, String data) throws Exception {
		// Stays -1 only if an exception is thrown before the native write returns.
		int result = -1;
		// Throws before touching the native layer when storage is unusable, so callers see an
		// exception rather than a result code.
		checkStorage(context, isExternal);
		SgpSettings instance = SgpSettings.getInstance(context);
		// After a write that reports 0, the file is read back with the same key and compared with
		// data. Any difference turns the result into -1, so a 0 means the stored text was
		// confirmed to match.
		result = nativeWriteFile(context, fileName, isExternal, instance.getStorageKey(), data);
		if (result == 0) {
			// 正常
			String dataNdk = nativeReadFile(context, fileName, isExternal, instance.getStorageKey());
			// 比較
			if (data.compareTo(dataNdk) != 0) {
				// 保存されたデータが異なるようであればエラーとする
				result = -1;
			}
		}
		return result;
	}

	/**
	 * データの読み込み
	 * 
	 * @param context
	 *            コンテキスト
	 * @param fileName
	 *            ファイル名
	 * @param isExternal
	 *            true：外部メモリから読み込み、false:内部メモリから読み込み
	 * @return 取得したデータ
	 * @throws Exception
	 */
	public synchronized static String loadData(Context context, String fileName, boolean isExternal) throws Exception {
		// The methods are static synchronized, so load, save and delete calls lock the class one
		// call at a time. A load followed by a save in the helpers here is two separate locked
		// calls.
		checkStorage(context, isExternal);
		SgpSettings instance = SgpSettings.getInstance(context);
		return nativeReadFile(context, fileName, isExternal, instance.getStorageKey());
	}

	/**
	 * データの削除
	 * 
	 * @param context
	 *            コンテキスト
	 * @param fileName
	 *            ファイル名
	 * @param isExternal
	 *            true：外部メモリから削除、false:内部メモリから削除
	 * @return 削除結果
	 * @throws Exception
	 */
	public synchronized static int deleteData(Context context, String fileName, boolean isExternal) throws Exception {
		// Returns the native result code unchanged; this method does not read back.
		checkStorage(context, isExternal);
		SgpSettings instance = SgpSettings.getInstance(context);
		return nativeDeleteFile(context, fileName, isExternal, instance.getStorageKey());
	}

	/**
	 * @param context
	 *            コンテキスト
	 * @return NTチェック結果
	 */
	private static native int nativeCheckNT(Context context);

	/**
	 * User-Agentの取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return User-Agent
	 */
	public static native String nativeGetUserAgent(Context context);

	/**
	 * ファイル書き込み
	 * 
	 * @param context
	 *            コンテキスト
	 * @param fileName
	 *            ファイル名
	 * @param isExternal
	 *            true：外部メモリへ保存、false:内部メモリへ保存
	 * @param key
	 *            key
	 * @param data
	 *            保存するデータ
	 * @return 成功(0)/失敗(0以外)
	 */
	private static native int nativeWriteFile(Context context, String fileName, boolean isExternal, int key, String data);

	/**
	 * ファイル読み込み
	 * 
	 * @param context
	 *            コンテキスト
	 * @param fileName
	 *            ファイル名
	 * @param isExternal
	 *            true：外部メモリから読み込み、false:内部メモリから読み込み
	 * @param key
	 *            key
	 * @return 読み込んだデータ
	 */
	private static native String nativeReadFile(Context context, String fileName, boolean isExternal, int key);

	/**
	 * ファイル削除
	 * 
	 * @param context
	 *            コンテキスト
	 * @param fileName
	 *            ファイル名
	 * @param isExternal
	 *            true：外部メモリから削除、false:内部メモリから削除
	 * @param key
	 *            key
	 * @return 削除結果
	 */
	private static native int nativeDeleteFile(Context context, String fileName, boolean isExternal, int key);

	/** JNIのライブラリ */
	static {
		// Runs at class initialisation, before any native method can be called; if the library
		// cannot be loaded, the class fails to initialise.
		System.loadLibrary("SgpUtility");
	}

	/**
	 * 端末IDの設定<br>
	 * アプリ領域と共通領域の先頭行に端末IDを設定する<br>
	 * 先頭行以外の行は残す<br>
	 * 
	 * @param context
	 *            Context
	 * @param strTermId
	 *            設定する端末ID
	 */
	static void setTermId(Context context, String strTermId) throws Exception {
		Logger.debug(logTag, "setTermId termId = " + strTermId);
		try {
			if (strTermId == null || strTermId.trim().length() == 0) {
				throw new IllegalArgumentException("termId is null");
			} else if (!SgpUtility.isAlphanumeric(strTermId)) {
				throw new IllegalArgumentException("termId is error");
			} else {
				{
					// Save results from both areas are ORed, so any nonzero result from either
					// area is reported by the single check after both writes.
					int result;
					// 　アプリ領域の行データ
					String strApps[] = null;
					{
						// 　アプリ領域端末IDの取得
						String strApp = SgpUtility.loadData(context, null, false);
						Logger.debug(logTag, "setTermId " + "アプリ領域から取得 strApp length = " + (strApp == null ? 0 : strApp.length()));
						if (strApp != null && strApp.length() > 0) {
							strApps = strApp.split("\n");
							if (strApps != null && strApps.length > 0) {
								strApps[0] = strTermId;
							} else {
								// Covers a split that returns no elements when the stored text
								// holds only newlines.
								strApps = new String[] { strTermId };
							}
						} else {
							strApps = new String[] { strTermId };
						}

						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < strApps.length; i++) {
							sb.append(strApps[i]).append("\n");
						}
						// A failed save or read-back mismatch is reported once both areas are
						// written.
						result = SgpUtility.saveData(context, null, false, sb.toString());
					}

					// 　共通領域の行データ
					String strCmns[] = null;
					{
						// 　共通領域端末IDの取得
						String strCmn = SgpUtility.loadData(context, null, true);
						// The common area follows the same steps as the app area; it is read only
						// after the app save has run.
						Logger.debug(logTag, "setTermId " + "共通領域から取得 strCmn length = " + (strCmn == null ? 0 : strCmn.length()));
						if (strCmn != null && strCmn.length() > 0) {
							strCmns = strCmn.split("\n");
							if (strCmns != null && strCmns.length > 0) {
								strCmns[0] = strTermId;
							} else {
								strCmns = new String[] { strTermId };
							}
						} else {
							strCmns = new String[] { strTermId };
						}

						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < strCmns.length; i++) {
							sb.append(strCmns[i]).append("\n");
						}
						result |= SgpUtility.saveData(context, null, true, sb.toString());
						Logger.debug(logTag, "setTermId " + "saveData " + " sb.length() = " + sb.length());
					}
					// This is reached only after both areas have been written, so a failure in one
					// area does not stop the other from being updated.
					if (result != 0) {
						throw new Exception("saveData error");
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 認証情報の設定<br>
	 * アプリ領域と共通領域にパッケージ名をキーとした情報を設定し、先頭行の端末IDを揃える<br>
	 * 
	 * @param context
	 *            Context
	 * @param strTermId
	 *            情報の1項目目
	 * @param strAuthCode
	 *            情報の2項目目
	 * @param strAuthNumber
	 *            情報の3項目目
	 */
	static void saveAuthInfo(Context context, String strTermId, String strAuthCode, String strAuthNumber) throws Exception {
		try {
			// The error messages name authCode, but the check applies to strTermId, which must be
			// non-blank and alphanumeric.
			if (strTermId == null || strTermId.trim().length() == 0) {
				throw new IllegalArgumentException("authCode is null");
			} else if (!SgpUtility.isAlphanumeric(strTermId)) {
				throw new IllegalArgumentException("authCode is error");
			} else {
				// Null auth fields become empty strings, so the row is always three tab-separated
				// fields, for example "T1\tC\tN" or "T1\t\t".
				String strInfo = String.format("%s\t%s\t%s", strTermId, (strAuthCode == null ? "" : strAuthCode), (strAuthNumber == null ? "" : strAuthNumber));
				{
					// Rows are matched by a "packageName=" prefix, which keeps one row per calling
					// package among the shared lines.
					String strKey = context.getPackageName() + "=";

					// 　アプリ領域の行データと該当行の位置
					String strApps[] = null;
					int appRowIndex = 0;
					{
						// 　アプリ領域の取得
						String strApp = SgpUtility.loadData(context, null, false);
						if (strApp != null && strApp.length() > 0) {
							strApps = strApp.split("\n");
							if (strApps != null && strApps.length > 0) {
								for (int i = 0; i < strApps.length; i++) {
									if (strApps[i].indexOf(strKey) == 0) {
										appRowIndex = i;
										strApps[i] = strKey + strInfo;
										break;
									}
								}
							}
						}
					}

					// 　共通領域の行データと該当行の位置
					String strCmns[] = null;
					int cmnRowIndex = 0;
					{
						// 　共通領域の取得
						String strCmn = SgpUtility.loadData(context, null, true);
						if (strCmn != null && strCmn.length() > 0) {
							strCmns = strCmn.split("\n");
							if (strCmns != null && strCmns.length > 0) {
								for (int i = 0; i < strCmns.length; i++) {
									if (strCmns[i].indexOf(strKey) == 0) {
										cmnRowIndex = i;
										strCmns[i] = strKey + strInfo;
										break;
									}
								}
							}
						}
					}
					if (strApps == null || strApps.length == 0) {
						if (strCmns == null || strCmns.length == 0) {
							throw new Exception("termId not found");
						} else {
							// The new app array holds only the common ID, and the auth row is
							// appended below because appRowIndex is 0.
							strApps = new String[] { strCmns[0] };
						}
					} else {
						if (strCmns == null || strCmns.length == 0) {
							strCmns = new String[] { strApps[0] };
						} else {
							strApps[0] = strCmns[0];
						}
					}

					// Example: common "T1" only, app empty. Both areas are saved as
					// "T1\npkg=T1\tC\tN\n", with "pkg" standing for the package name.
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < strApps.length; i++) {
						sb.append(strApps[i]).append("\n");
					}
					if (appRowIndex == 0) {
						sb.append(strKey).append(strInfo).append("\n");
					}
					int result = SgpUtility.saveData(context, null, false, sb.toString());

					sb = new StringBuffer();
					for (int i = 0; i < strCmns.length; i++) {
						sb.append(strCmns[i]).append("\n");
					}
					if (cmnRowIndex == 0) {
						sb.append(strKey).append(strInfo).append("\n");
					}

					// Both saves run before the ORed result is checked, so a failure in one area
					// still leaves the other written.
					result |= SgpUtility.saveData(context, null, true, sb.toString());
					if (result != 0) {
						throw new Exception("saveData error");
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 認証情報の読み込み<br>
	 * アプリ領域と共通領域の内容を揃えて保存し、タブ区切りの情報を返す
	 * 
	 * @param context
	 *            Context
	 * @return 認証情報（無い場合はnull）
	 */
	static String[] loadTermInfo(Context context) throws Exception {
		String strInfoApp = null;
		String strInfoCmn = null;

		String strAppInfos[] = null;
		String strCmnInfos[] = null;

		String strKey = null;
		// As in saveAuthInfo, an index of 0 means no "packageName=" row was found. The text after
		// the prefix is kept, or null when blank.
		int appRowIndex = 0;
		int cmnRowIndex = 0;
		{
			strKey = context.getPackageName() + "=";
			// アプリ領域の情報の取得
			String strRecvInfoApp = SgpUtility.loadData(context, null, false);
			if (strRecvInfoApp != null && strRecvInfoApp.length() > 0) {
				strAppInfos = strRecvInfoApp.split("\n");
				if (strAppInfos != null && strAppInfos.length > 0) {
					for (int i = 0; i < strAppInfos.length; i++) {
						if (strAppInfos[i].indexOf(strKey) == 0) {
							String info = strAppInfos[i].substring(strKey.length());
							if (info.trim().length() == 0) {
								info = null;
							}
							appRowIndex = i;
							strInfoApp = info;
							break;
						}
					}
				}
			}
		}

		{
			// 共通領域の情報の取得
			String strRecvInfoCmn = SgpUtility.loadData(context, null, true);
			if (strRecvInfoCmn != null && strRecvInfoCmn.length() > 0) {
				strCmnInfos = strRecvInfoCmn.split("\n");
				if (strCmnInfos != null && strCmnInfos.length > 0) {
					for (int i = 0; i < strCmnInfos.length; i++) {
						if (strCmnInfos[i].indexOf(strKey) == 0) {
							String info = strCmnInfos[i].substring(strKey.length());
							if (info.trim().length() == 0) {
								info = null;
							}
							cmnRowIndex = i;
							strInfoCmn = info;
							break;
						}
					}
				}
			}
		}
		boolean saveApp = false;
		boolean saveCmn = false;

		// 先頭行の端末ID（共通領域を優先）
		String termId = null;
		if (strCmnInfos != null && strCmnInfos.length > 0) {
			if (isAlphanumeric(strCmnInfos[0])) {
				// 半角英数
				termId = strCmnInfos[0];
			} else {
				// 　共通領域の先頭行に半角英数以外の文字がある場合
				saveCmn = true;
			}
		}
		if (strAppInfos != null && strAppInfos.length > 0) {
			if (!isAlphanumeric(strAppInfos[0])) {
				// 　アプリ領域の先頭行に半角英数以外の文字がある場合
				saveApp = true;
			} else if (termId == null) {
				termId = strAppInfos[0];
			}
		}
		if (termId == null) {
			termId = "";
		}

		if (strCmnInfos == null || strCmnInfos.length == 0) {
			strCmnInfos = new String[] { termId };
		}else{
			strCmnInfos[0] = termId;
		}
		if (strAppInfos == null || strAppInfos.length == 0) {
			strAppInfos = new String[] { termId };
		}else{
			strAppInfos[0] = termId;
		}

		String[] strInfos = null;
		String strInfo = null;
		// Auth rows are reconciled like IDs: when both exist and differ, the common row wins and
		// is copied to the app area. When only one exists, it is copied to the other area, in
		// place if it has a row index or appended at save time.
		if (strInfoApp != null || strInfoCmn != null) {
			if (strInfoApp != null && strInfoCmn != null) {
				// 双方にデータがある
				if (strInfoApp.compareTo(strInfoCmn) != 0) {
					// アプリ領域と共通領域の情報が異なる
					strInfoApp = null;
				}
				strInfo = strInfoCmn;
			}

			if (strInfoApp == null) {
				if (strInfoCmn != null) {// 共通領域からアプリ領域にコピー
					if (appRowIndex > 0) {
						strAppInfos[appRowIndex] = strKey + strInfoCmn;
					}
					saveApp = true;
					strInfo = strInfoCmn;
				}
			} else {
				if (strInfoCmn == null) {// アプリ領域から共通領域にコピー
					if (cmnRowIndex > 0) {
						strCmnInfos[cmnRowIndex] = strKey + strInfoApp;
					}
					saveCmn = true;
					strInfo = strInfoApp;
				}
			}

			// A row without tabs becomes {row, null, null}. Otherwise split drops trailing empty
			// fields, so "T1\tC\tN" gives three elements but "T1\t\t" gives a one-element array.
			if (strInfo.indexOf('\t') < 0) {
				strInfos = new String[] { strInfo, null, null };
			} else {
				strInfos = strInfo.split("\t");
			}
		}

		// Rewrites the app area with the aligned ID and, when no row existed there, appends the
		// reconciled auth row. The saveData result is not read here.
		if (saveApp) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < strAppInfos.length; i++) {
				sb.append(strAppInfos[i]).append("\n");
			}
			if (appRowIndex == 0 && strInfo != null) {
				sb.append(strKey).append(strInfo).append("\n");
			}
			SgpUtility.saveData(context, null, false, sb.toString());
		}
		if (saveCmn) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < strCmnInfos.length; i++) {
				sb.append(strCmnInfos[i]).append("\n");
			}
			if (cmnRowIndex == 0 && strInfo != null) {
				sb.append(strKey).append(strInfo).append("\n");
			}
			SgpUtility.saveData(context, null, true, sb.toString());
		}
		return strInfos;
	}

	/**
	 * Checks external and then internal storage. Both calls test the external mount state, so the
	 * first failure is the one thrown.
	 */
	public static void checkStorages(Context context) throws Exception {
		checkStorage(context, true);
		checkStorage(context, false);
	}
}
