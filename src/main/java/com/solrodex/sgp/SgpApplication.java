/*
 * Process-wide state for the SDK screens, reached from any Context through getInstance. It fronts
 * SgpSettings for configuration and SgpUtility for the stored terminal id and the three auth
 * values. It also holds in-memory session values: start URL, invitation code, status, Facebook id,
 * the web view and a key/value store passed between screens. Reads from storage swallow exceptions
 * and fall back to null or "", so callers never see storage errors. Whether a user counts as new,
 * and whether the opening movie plays, both follow from an empty auth code.
 */
package com.solrodex.sgp;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.web.SgpWebView;

import java.util.HashMap;

/**
 * アプリケーションクラス<br>
 * アカウント（端末ID・認証情報）は SgpUtility を通してネイティブライブラリのデータファイルに保存する
 */
public class SgpApplication extends Application {

	private static final String TAG = SgpApplication.class.getSimpleName();

	/**
	 * Null until createAnalyticsManager is called, so getAnalyticsManager can return null before
	 * that.
	 */
	private AnalyticsManager analyticsManager = null;

	/**
	 * 画面間で受け渡すオブジェクト
	 */
	private final HashMap<String, Object> dataStore = new HashMap<String, Object>();

	private SgpWebView webView = null;
	private String startUrl = null;
	private String facebookUserId = null;

	/**
	 * 招待コードとステータス（create/・get/ の応答ごとに設定される）
	 */
	private String invitationCode = "";
	/**
	 * Last status passed to setStatus. getLimitPlayCount returns it unchanged.
	 */
	private int status = 0;

	/**
	 * 起動ごとに一度、未送信レシートの再送を行う
	 */
	private boolean recoveryRequired = true;

	/**
	 * The cast holds only while this class is the manifest's application class.
	 */
	public static SgpApplication getInstance(Context context) {
		return (SgpApplication) context.getApplicationContext();
	}

	public SgpSettings getSettings() {
		return SgpSettings.getInstance(this);
	}

	public SgpSettings getConfig() {
		return getSettings();
	}

	public String getAppId() {
		return getSettings().getAppId();
	}

	public String getAppKey() {
		return getSettings().getValue("APP_KEY");
	}

	/* 広告・計測 */
	public AnalyticsManager getAnalyticsManager() {
		return this.analyticsManager;
	}

	public void createAnalyticsManager(SgpBaseActivity activity) {
		this.analyticsManager = new AnalyticsManager();
		this.analyticsManager.initialize(activity);
	}

	/* 端末ID・認証情報 */
	public String getTermId() {
		try {
			return SgpUtility.getTermId(this);
		} catch (Exception e) {
			Logger.error(TAG, "getTermId " + e.getMessage());
			return null;
		}
	}

	public void setTermId(String termId) {
		try {
			SgpUtility.setTermId(this, termId);
		} catch (Exception e) {
			Logger.error(TAG, "setTermId " + e.getMessage());
		}
	}

	/**
	 * 認証情報（認証コード, GoogleID, FacebookID）
	 */
	private String getAuthInfo(int index) {
		try {
			String[] infos = SgpUtility.loadTermInfo(this);
			if (infos != null && index < infos.length && infos[index] != null) {
				return infos[index];
			}
		} catch (Exception e) {
			Logger.error(TAG, "loadTermInfo " + e.getMessage());
		}
		return "";
	}

	/**
	 * 認証情報の保存
	 * @param authCode 認証コード
	 * @param googleId GoogleアカウントID
	 * @param facebookId FacebookアカウントID
	 */
	public void saveAuth(String authCode, String googleId, String facebookId) {
		try {
			SgpUtility.saveAuthInfo(this, authCode, googleId, facebookId);
		} catch (Exception e) {
			Logger.error(TAG, "saveAuth " + e.getMessage());
		}
	}

	public String getAuthCode() {
		return getAuthInfo(0);
	}

	/**
	 * 連携済みのGoogleアカウント
	 */
	public String getLinkedAccount() {
		return getAuthInfo(1);
	}

	/**
	 * Rewrites all three values, carrying the current auth code and Facebook id through unchanged.
	 */
	public void setGoogleId(String googleId) {
		saveAuth(getAuthCode(), googleId, getAuthInfo(2));
	}

	/**
	 * プラットフォームへのアクセスに使う端末ID（無い場合は空文字）
	 */
	public String getAccessToken() {
		String termId = getTermId();
		return (termId == null) ? "" : termId;
	}

	public boolean isNewUser() {
		// True when the stored auth code is missing or empty, including when reading storage
		// fails.
		return getAuthCode().length() == 0;
	}

	/**
	 * 保存したアカウントと、それから作った起動URL・招待コード・ステータスを削除する
	 */
	public void clearAccount() {
		try {
			// Calls deleteData with both flag values, then resets the in-memory values derived
			// from the account. The Facebook id and the data store are left as they are.
			SgpUtility.deleteData(this, null, false);
			SgpUtility.deleteData(this, null, true);
		} catch (Exception e) {
			Logger.error(TAG, "clearAccount " + e.getMessage());
		}
		this.startUrl = null;
		this.invitationCode = "";
		this.status = 0;
	}

	/* 招待コード・ステータス */
	public String getInvitationCode() {
		return this.invitationCode;
	}

	public void setInvitationCode(String invitationCode) {
		this.invitationCode = (invitationCode == null) ? "" : invitationCode;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * プレイ制限（サーバーのステータスが正の値）
	 */
	public int getLimitPlayCount() {
		return this.status;
	}

	/* Facebook */
	public void setFacebookUserId(String userId) {
		this.facebookUserId = userId;
	}

	public String getFacebookUserId() {
		return this.facebookUserId;
	}

	/**
	 * プラットフォームに送るFacebookのID
	 */
	public String getFacebookProvider() {
		return this.facebookUserId;
	}

	/* 起動URL */
	public String getStartUrl() {
		return this.startUrl;
	}

	public void setStartUrl(String url) {
		this.startUrl = url;
	}

	/**
	 * ゲームURLに付けるクエリ（端末IDと認証コード）
	 * @param prefix 先頭に付ける文字（"?" または "&"）
	 */
	public String getQueryString(String prefix) {
		// For example, with prefix "?", no stored term id and auth code "a b", this returns
		// "?termId=&authCode=a%20b".
		String termId = getTermId();
		return prefix + "termId=" + Uri.encode(termId == null ? "" : termId)
				+ "&authCode=" + Uri.encode(getAuthCode());
	}

	/**
	 * ゲーム開始（WebView表示）
	 */
	public void beginStart() {
		Logger.debug(TAG, "beginStart url = " + this.startUrl);
	}

	/**
	 * メニューからの開始を取り消す（マイページなどの起動URLを破棄）
	 */
	public void cancelStart() {
		this.startUrl = null;
	}

	public boolean isRecoveryRequired() {
		return this.recoveryRequired;
	}

	public void clearRecoveryRequired() {
		this.recoveryRequired = false;
	}

	/**
	 * オープニングムービーは初回（アカウント作成前）のみ
	 */
	public boolean isOpeningMovieEnabled() {
		// Tied to isNewUser, so once an auth code is saved the movie stops playing at start-up.
		return isNewUser();
	}

	public void setWebView(SgpWebView webView) {
		this.webView = webView;
	}

	/* データストア */
	public void put(String key, Object value) {
		this.dataStore.put(key, value);
	}

	public Object get(String key) {
		return this.dataStore.get(key);
	}

	public void setCurrentUrl(String url) {
		// Stored under "CurrentUrl" in the data store and read back with get("CurrentUrl").
		put("CurrentUrl", url);
	}

	/**
	 * 購入中の商品
	 */
	public void setSelectedSku(Object sku) {
		put("SelectedSku", sku);
	}
}
