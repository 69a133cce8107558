/*
 * Handles incoming Firebase data messages that carry a "message" value. Without a "fiverocks" key,
 * it builds a local notification from that text. Otherwise, it passes the whole data map to
 * Tapjoy. Any other message is ignored.
 */
package com.solrodex.sgp.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tapjoy.Tapjoy;

import java.util.Map;

public class SgpFirebaseMessagingService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> dataMap = remoteMessage.getData();

		if (!dataMap.isEmpty() && dataMap.get("message") != null) {
			if(dataMap.get("fiverocks") == null) {
				//自前メッセージ用プッシュ通知
				SgpNotificationUtil.generateNotification(getApplicationContext(), dataMap.get("message"));
			} else {
				//Tapjoyメッセージ用プッシュ通知
				Tapjoy.setReceiveRemoteNotification(getApplicationContext(), dataMap);
			}
		}
	}
}
