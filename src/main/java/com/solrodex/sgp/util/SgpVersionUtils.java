/*
 * Answers questions about the app and the platform. Static checks compare the running SDK level
 * against fixed version codes, and isAppDecision compares an ID against an AppConfig entry. A
 * lazily created singleton reads the app's versionCode and versionName from PackageManager once
 * and caches them. The constructor must store the application context before calling setBuild and
 * setVersion, because both read mContext rather than their parameter.
 */
package com.solrodex.sgp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.common.AppConfig;

public class SgpVersionUtils {
	/** Tag **/
	private static final String TAG = SgpVersionUtils.class.getSimpleName();
	/** アプリ名 **/
	public final static String APP_NAME		= "APP_NAME";
	/** APPID **/
	public final static String APPID		= "APPID";
	/** MUNEF文字列 **/
	public final static String APP_MUNEF	= "83";
	/** NSEF文字列 **/
	public final static String APP_NSEF	= "96";
	/** IceCream Sandwich **/
	public static final int ICE_CREAM = android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	/** Jelly Bean **/
	public static final int JELLY_BEAN = android.os.Build.VERSION_CODES.JELLY_BEAN;
	/** Jelly Bean MR2 **/
	public static final int JELLY_BEAN_MR2 = android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
	/** LOLLIPOP **/
	public static final int LOLLIPOP = android.os.Build.VERSION_CODES.LOLLIPOP;
	/** MARSHMALLOW **/
	public static final int MARSHMALLOW = android.os.Build.VERSION_CODES.M;
	/** OREO **/
	public static final int OREO = android.os.Build.VERSION_CODES.O;
	
	/** インスタンス **/
	private static SgpVersionUtils instance = null;
	/** コンテキスト **/
	private Context mContext = null;
	/** Appバージョン(Integer) **/
	private Integer mBuild = null;
    /** Appバージョン(String) **/
	private String mVersion = null;
	
	/**
	 * コンストラクタ
	 */
	private SgpVersionUtils(Context context) {
		Logger.log(TAG, "SgpVersionUtils Constructor");
		// Holds the application context rather than the caller's, so the long-lived singleton does
		// not keep an activity alive.
		mContext = context.getApplicationContext();
		setBuild(context);
		setVersion(context);
	}
	
	/**
	 * インスタンスを取得(SINGLETONパターン)
	 */
	public static SgpVersionUtils getInstance(Context ctx) {
		
		// Only the first call's context is used; later calls return the cached instance whatever
		// context they pass.
		if (null == instance) {
			instance = new SgpVersionUtils(ctx);
		}
		
		return instance;
	}
	/**
	 * アプリ判定
	 * @param appConfig アプリ設定オブジェクト.
	 * @param appId 比較AppId
	 * @return 判定True-判定通過 false-判定NG
	 */
	public static boolean isAppDecision(AppConfig appConfig, String appId){
    	String itemAppid = "APPID";
    	// configAppId must be non-null or equals throws; a null appId simply yields false.
    	String configAppId = appConfig.getValue(itemAppid);
		if(configAppId.equals(appId)){
			// 判定OK
			return true;
		}
		// 判定NG
		return false;
	}

	/**
	 * IceCreamバージョン以上
	 */
	public static boolean isIceCreamAndOver() {
		// Each check is true on the named release and every later one; for example, SDK 23 passes
		// isLollipopAndOver and isMarshmallowAndOver but not isOreoAndOver.
		return Build.VERSION.SDK_INT >= ICE_CREAM;
	}
	
	/**
	 * JellyBeanバージョン以上
	 */
	public static boolean isJellyBeanAndOver() {
		return Build.VERSION.SDK_INT >= JELLY_BEAN;
	}
	
	/**
	 * JellyBeanMR2バージョン以上
	 */
	public static boolean isJellyBeanMR2AndOver() {
		return Build.VERSION.SDK_INT >= JELLY_BEAN_MR2;
	}
	
	/**
	 * LOLLIPOPバージョン以上
	 */
	public static boolean isLollipopAndOver() {
		return Build.VERSION.SDK_INT >= LOLLIPOP;
	}
	
	/**
	 * MARSHMALLOWバージョン以上
	 */
	public static boolean isMarshmallowAndOver() {
		return Build.VERSION.SDK_INT >= MARSHMALLOW;
	}
	
	/**
	 * OREOバージョン以上
	 */
	public static boolean isOreoAndOver() {
		return Build.VERSION.SDK_INT >= OREO;
	}
	
	/*********************************
	 * 
	 * 内部設定メソッド
	 * 
	 *********************************/
    
	/**
	 * Buildをパッケージ情報から設定
	 * @param context
	 */
	private Integer setBuild(Context context) {
		// Runs only while mBuild is unset, so repeated calls return the cached value; a missing
		// package records 0.
		if (mBuild == null && mContext != null) {
			// パッケージマネージャーからバージョン取得
			PackageManager manager = mContext.getPackageManager();
			try {
				PackageInfo info;
				info = manager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
				mBuild = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				mBuild = 0;
			}
		}
		return mBuild;
	}
    
	/**
	 * Versionをパッケージ情報から設定
	 * @param context
	 */
    private String setVersion(Context context) {
		// Caches the same way as setBuild; a missing package records an empty string.
		if (mVersion == null && mContext != null) {
			// パッケージマネージャーからバージョン取得
			PackageManager manager = mContext.getPackageManager();
			try {
				PackageInfo info;
				info = manager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
				mVersion = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				mVersion = "";
			}
		}
    	return mVersion;
    }
    
	/**
	 * Buildを取得
	 * @return Integer
	 */
    public int getBuild() {
    	// Unboxes the cached Integer, which relies on the constructor having filled mBuild.
    	return mBuild;
    }
    
	/**
	 * Versionを取得
	 * @return String
	 */
    public String getVersion() {
    	return mVersion;
    }
}
