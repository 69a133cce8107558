/*
 * Reads the push token registration URL from AppConfig under the key DEVICE_TOKEN_ENDPOINT.
 */
package com.solrodex.sgp.common;

/**
 * サーバーの接続先（設定値から取得）
 */
public class ServerEndpoint {

	private final AppConfig config;

	public ServerEndpoint(AppConfig config) {
		this.config = config;
	}

	/**
	 * プッシュ通知の端末トークン登録先
	 */
	public String getDeviceTokenEndpoint() {
		return this.config.getValue("DEVICE_TOKEN_ENDPOINT");
	}
}
