/*
 * Reports whether the device has an active, connected network, and returns false whenever that
 * cannot be determined.
 */
package com.solrodex.sgp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**ネットワーク機能を提供するクラス
 */
public final class SgpNetworkUtils{
	/**
	 * TAG.
	 */
	static final String TAG = SgpNetworkUtils.class.getSimpleName();
	
	/**
	 * コンストラクタ.
	 */
	public SgpNetworkUtils(){
		
	}
	
	/**
	 *　ネットワーク接続可否を返します.
	 * @param context
	 * @return ネットワークへの接続可否（true:接続可、false:切断）
	 *　			ただし、取得できない場合もfalseが返却されるのでご注意下さい。
	 * 
	 */
	public static boolean isConnected(Context context){
		boolean result = false;
		
		try {
			ConnectivityManager cm = (ConnectivityManager)context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				// 値が取れない場合にfalse
				return result;
			}
			// No active network gives null, which leaves result false; any exception from the
			// lookup is swallowed with the same false result.
			NetworkInfo info = cm.getActiveNetworkInfo();
			if(info != null){
				result = info.isConnected();
			}
		} catch (Exception e) {
			//取れない場合は先に進む
		}
		return result;
	}
}
