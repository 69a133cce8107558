/*
 * Builds and posts a status-bar notification for a pushed message text. generateNotification reads
 * the target activity class, the app name and the icons from AppConfig. It wraps an intent built
 * by makeIntent in a PendingIntent and posts the result through NotificationManager. Any exception
 * along the way is logged and swallowed, so a bad setting means no notification rather than a
 * crash.
 */
package com.solrodex.sgp.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.solrodex.sgp.R;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.common.AppConfig;

public class SgpNotificationUtil {
    private static final String TAG = SgpNotificationUtil.class.getSimpleName();

	/**
	 * Creates an explicit intent for the named class within the given context's package, with the
	 * text stored under the "message" extra.
	 */
	private static Intent makeIntent(Context context, String className, String message) {
		Logger.info(TAG, "makeIntent = " + className + " message = " +  message);
		Intent intent = new Intent();
		intent.setClassName(context, className);
		// CLEAR_TOP with SINGLE_TOP makes an existing instance of the activity already in the task
		// receive the intent, instead of a new copy being stacked on it.
		intent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP
               | Intent.FLAG_ACTIVITY_SINGLE_TOP
		);
		intent.putExtra("message", message);
		return intent;
    }
    public static void generateNotification(Context context, String message) {
		Logger.info(TAG, "generateNotification message = " + message);
		try {
			AppConfig config = new AppConfig(context);

            Intent activityIntent = makeIntent(
            		context,
            		config.getValue("FCM_PUSH_CLASS_NAME"),
                    message
		    );

            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent, and its extras are replaced by the newest message.
            PendingIntent pendingIntent = PendingIntent.getActivity(
				context,
				0,
				activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            );

            String appName = config.getValue("APP_NAME");
            int iconId = config.getResourceId("s_icon", "drawable");
            // The small icon falls back in order: the s_icon drawable, then AppConfig's default
            // icon, then the platform info icon. A value of 0 marks a missing resource.
            if (iconId == 0) {
            	iconId = config.getDefaultIconId(context);
            }
            if (iconId == 0) {
            	iconId = android.R.drawable.ic_dialog_info;
            }
            
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            
            notificationBuilder.setSmallIcon(iconId);
            
			String notificationIcon = config.getValue("DRAWABLE_PUSH_TAP_ICON");
			if (!TextUtils.isEmpty(notificationIcon)) {
				Drawable largeIcon = config.getDrawable(notificationIcon);
				if (largeIcon != null) {
					// The configured drawable must be a BitmapDrawable. Any other type throws
					// ClassCastException, the outer catch logs it, and nothing is posted.
					notificationBuilder.setLargeIcon(((BitmapDrawable) largeIcon).getBitmap());
				}
            }

            notificationBuilder.setContentTitle(appName);
            notificationBuilder.setTicker(message);
            notificationBuilder.setContentText(message);

            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setWhen(System.currentTimeMillis());

            NotificationManager notificationManager =
            		        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Android O and later require a channel ID on each notification, and it is read from a
            // string resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            	notificationBuilder.setChannelId(context.getString(R.string.DEFAULT_PUSH_CHANNEL_ID));
            }
            // The icon ID is also used as the notification ID, so a new message replaces the
            // previous notification instead of adding a second one.
            notificationManager.notify(iconId, notificationBuilder.build());

		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
    }
}
