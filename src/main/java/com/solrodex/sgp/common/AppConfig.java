/*
 * Looks up the app's own resources by name within the app's package. Each getter returns null or 0
 * when no resource of that name and type exists, instead of throwing.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * アプリの設定値（文字列・配列リソース）を名前で読み込む
 */
public class AppConfig {

	/**
	 * アプリケーションコンテキスト
	 */
	protected Context context = null;

	public AppConfig(Context context) {
		// The application context is kept when present, so a singleton built from an Activity does
		// not hold on to that Activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * リソースIDの取得
	 * @param name リソース名
	 * @param type 種類（"string", "drawable", "id", "layout" など）
	 * @return リソースID（無い場合は0）
	 */
	public int getResourceId(String name, String type) {
		// Null or empty names return 0 without a lookup. getIdentifier also returns 0 when nothing
		// matches, so 0 always means "not found".
		if (name == null || name.length() == 0) {
			return 0;
		}
		return this.context.getResources().getIdentifier(name, type, this.context.getPackageName());
	}

	public int getLayoutId(String name) {
		return getResourceId(name, "layout");
	}

	/**
	 * 設定値の取得
	 * @param name 設定名
	 * @return 設定値（無い場合はnull）
	 */
	public String getValue(String name) {
		int id = getResourceId(name, "string");
		return (id == 0) ? null : this.context.getString(id);
	}

	/**
	 * 設定値の取得（無い場合は既定値）
	 */
	protected String getValue(String name, String defaultValue) {
		String value = getValue(name);
		return (value == null) ? defaultValue : value;
	}

	/**
	 * 配列の設定値の取得
	 * @return 設定値（無い場合はnull）
	 */
	public String[] getStringArray(String name) {
		int id = getResourceId(name, "array");
		return (id == 0) ? null : this.context.getResources().getStringArray(id);
	}

	/**
	 * 画像の取得
	 * @param name drawableリソース名
	 * @return 画像（無い場合はnull）
	 */
	public Drawable getDrawable(String name) {
		int id = getResourceId(name, "drawable");
		try {
			// A name that resolves but cannot be loaded also returns null instead of throwing.
			return (id == 0) ? null : this.context.getResources().getDrawable(id, null);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/**
	 * アプリアイコンのリソースID
	 */
	public int getDefaultIconId(Context context) {
		return context.getApplicationInfo().icon;
	}

	/**
	 * 接続先サーバー番号（0=本番）
	 */
	public int getServerNo() {
		try {
			// Trimmed before parsing. A missing or non-numeric SERVER_NO gives 0.
			return Integer.parseInt(getValue("SERVER_NO", "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isRelease() {
		return "true".equalsIgnoreCase(getValue("RELEASE"));
	}
}
