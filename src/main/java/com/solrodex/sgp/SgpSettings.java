/*
 * Typed, named access to the app's string resources, layered on AppConfig.getValue, which returns
 * null for a name with no resource. The class is a lazily created singleton, and its constructor
 * also switches Logger's debug mode from the DEBUG value. Getters with a default fall back to it
 * when the resource is missing, while those without one return null. Flags are true only for the
 * text "true" in any case, and numbers fall back to 0 when missing or not parseable. The log
 * methods at the end are aliases onto Logger.
 */
package com.solrodex.sgp;

import android.content.Context;

import com.solrodex.sgp.common.AppConfig;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.util.SgpVersionUtils;

/**
 * アプリケーションの設定情報（config.xml の値を名前付きで返す）
 */
public class SgpSettings extends AppConfig {

	/**
	 * Built once from the first caller's context. Later calls reuse it regardless of which context
	 * they pass.
	 */
	private static SgpSettings instance = null;

	private SgpSettings(Context context) {
		super(context);
		// Logger's debug state is set only here, so a later change to DEBUG takes effect only in a
		// new process.
		Logger.setDebug(isDebug());
	}

	public static synchronized SgpSettings getInstance(Context context) {
		if (instance == null) {
			instance = new SgpSettings(context);
		}
		return instance;
	}

	private boolean isTrue(String name) {
		// "TRUE" and "True" count as true. A missing resource, "1" or "yes" count as false.
		return "true".equalsIgnoreCase(getValue(name));
	}

	private float getFloat(String name) {
		try {
			// Trimmed before parsing, so " 0.25 " gives 0.25. A missing value parses the default
			// "0", and bad text returns 0.0f.
			return Float.parseFloat(getValue(name, "0").trim());
		} catch (NumberFormatException e) {
			return 0.0f;
		}
	}

	/* 接続先 */
	public String getAppUrl() { return getValue("APP_URL", ""); }
	public String getBaseUrl() { return getValue("BASE_URL", ""); }
	public String getApiUrl() { return getValue("API_URL", ""); }
	public String getPfBaseUrl() { return getValue("PF_BASE_URL", ""); }
	public String getGmUrl() { return getValue("GM_URL", ""); }
	public String getOauthUrl() { return getValue("OAUTH_URL", ""); }
	public String getMypageUrl() { return getValue("MYPAGE_URL", ""); }
	public String getMenuUrl() { return getValue("MENU_URL", ""); }
	public String getAppsUrl() { return getValue("APPS_URL", ""); }
	public String getReceiptUrl() { return getValue("RECEIPT_URL", ""); }
	public String getNavigationHiddenPageUrl() { return getValue("NAVIGATION_HIDDEN_PAGE_URL", ""); }
	/**
	 * Falls back to the standard header name when the resource is missing, so callers always
	 * receive a name.
	 */
	public String getUserAgentKey() { return getValue("USER_AGENT_KEY", "User-Agent"); }

	/* アプリ情報 */
	public String getAppId() { return getValue("APPID"); }
	public String getAppName() { return getValue("APP_NAME"); }
	public String getAppTitle() { return getValue("APP_TITLE"); }
	public String getMarketType() { return getValue("MARKET_TYPE", "2"); }
	public String getFrameworkCode() { return getValue("FRAMEWORK_CODE", ""); }
	public String getGameStartVersion() { return getValue("GAME_START_VERSION", ""); }
	public String getWebViewMode() { return getValue("WEB_VIEW_MODE", ""); }
	public int getIconResId() { return getDefaultIconId(this.context); }
	public int getBuildNumber() { return SgpVersionUtils.getInstance(this.context).getBuild(); }
	public String getVersionName() { return SgpVersionUtils.getInstance(this.context).getVersion(); }

	/**
	 * データファイルの暗号キー（同じメーカーのアプリで共通）
	 */
	public int getStorageKey() {
		try {
			// Parsed the same way as getFloat: trimmed, and missing or unparseable text returns 0.
			return Integer.parseInt(getValue("STORAGE_KEY", "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 警告デバイス（root化端末なら"1"）
	 */
	public String getWarningDevice(Context context) {
		// Reports "1" or "0" from SgpUtility.isNT, evaluated on each call with the given context
		// rather than the stored one.
		return SgpUtility.isNT(context) ? "1" : "0";
	}

	/* 機能の有無 */
	public boolean isDebug() { return isTrue("DEBUG"); }
	public boolean isExtraMenuEnabled() { return isTrue("EXTRA_MENU"); }
	/**
	 * Enabled whenever FACEBOOK_APPID is present and non-empty, regardless of its content.
	 */
	public boolean isFacebookEnabled() { return getValue("FACEBOOK_APPID", "").length() > 0; }
	public boolean isNaviButtonEnabled() { return isTrue("NAVI_BUTTON_ENABLED"); }
	public boolean isFooterNavigationEnabled() { return isTrue("FOOTER_NAVIGATION_ENABLED"); }
	public boolean isImageSaveDisabled() { return isTrue("IMAGE_SAVE_DISABLED"); }
	public float getBottomMarginRate() { return getFloat("BOTTOM_MARGIN_RATE"); }
	public float getNavigationMarginScale() { return getFloat("NAVIGATION_MARGIN_SCALE"); }

	/* 色 */
	public String getBackgroundColor() { return getValue("BACKGROUND_COLOR"); }
	public String getSplashBackgroundColor() { return getValue("SPLASH_BACKGROUND_COLOR"); }
	public String getTitleBackColor() { return getValue("TITLE_BACK_COLOR"); }
	public String getTitleTextColor() { return getValue("TITLE_TEXT_COLOR"); }
	public String getFirstBackColor() { return getValue("FIRST_BACK_COLOR"); }
	public String getButtonTextColor() { return getValue("BUTTON_TEXT_COLOR"); }

	/* 画像名 */
	public String getSplashLogo() { return getValue("SPLASH_LOGO"); }
	public String getBackgroundImageName() { return getValue("BACKGROUND_IMAGE_NAME"); }
	public String getInfoImage() { return getValue("INFO_IMAGE"); }
	public String getAppsButtonImage() { return getValue("APPS_BUTTON_IMAGE"); }
	public String getMovieButtonImage() { return getValue("MOVIE_BUTTON_IMAGE"); }
	public String getTopButtonImage() { return getValue("TOP_BUTTON_IMAGE"); }
	public String getMypageButtonImage() { return getValue("MYPAGE_BUTTON_IMAGE"); }
	public String getFftButtonImage() { return getValue("FFT_BUTTON_IMAGE"); }
	public String getFirst2AppsButtonImage() { return getValue("FIRST2_APPS_BUTTON_IMAGE"); }

	/* 課金画面 */
	public String getBillingTitle() { return getValue("BILLING_TITLE"); }
	public String getBillingTitleImage() { return getValue("BILLING_TITLE_IMAGE"); }
	public String getCancelButtonImage() { return getValue("CANCEL_BUTTON_IMAGE"); }
	public String getButtonBackgroundImage() { return getValue("BUTTON_BACKGROUND_IMAGE"); }
	public String getItemBackgroundImage() { return getValue("ITEM_BACKGROUND_IMAGE"); }
	public String getItemIconImage() { return getValue("ITEM_ICON_IMAGE"); }

	/* アカウント画面 */
	public String getOauthTitle() { return getValue("OAUTH_TITLE"); }
	public String getOauthTitleBackground() { return getValue("OAUTH_TITLE_BACKGROUND"); }
	public String getOauthCancelButton() { return getValue("OAUTH_CANCEL_BUTTON"); }
	public String getOauthSelectButton() { return getValue("OAUTH_SELECT_BUTTON"); }
	public String getOauthListBackground() { return getValue("OAUTH_LIST_BACKGROUND"); }

	/* ログ */
	public void log(String tag, String message) { Logger.debug(tag, message); }
	public void logDebug(String tag, String message) { Logger.debug(tag, message); }
	public void logInfo(String tag, String message) { Logger.info(tag, message); }
	public void logError(String tag, String message) { Logger.error(tag, message); }
	public void putInfo(String tag, String message) { Logger.info(tag, message); }
	public void putError(String tag, String message) { Logger.error(tag, message); }
}
