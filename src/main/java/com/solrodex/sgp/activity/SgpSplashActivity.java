/*
 * Shows a configurable splash screen, then opens the next screen after a delay. On Marshmallow and
 * later it first asks for external storage write permission. Once that is granted, or on older
 * versions, continueSplash registers for push messages and posts NextScreenRunnable to run one
 * second later. The runnable opens the opening movie or the web view and finishes the splash,
 * while onDestroy removes any pending post. From Oreo on, the notification channel is created on
 * every launch.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpSettings;
import com.solrodex.sgp.common.AppConfig;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.fcm.SgpFCMRegister;
import com.solrodex.sgp.util.SgpVersionUtils;

public class SgpSplashActivity extends Activity {

	static final String TAG = SgpSplashActivity.class.getSimpleName();

	private AppConfig config;

	/**
	 * Kept so onDestroy can remove the delayed next-screen post; it stays null until
	 * continueSplash runs.
	 */
	private Handler splash = null;


	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel() {
		if( SgpVersionUtils.isOreoAndOver() ) {
			Logger.debug(TAG, "createChannnel");

			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			String channelId = getString(R.string.DEFAULT_PUSH_CHANNEL_ID);
			String channelName = getString(R.string.DEFAULT_PUSH_CHANNEL_NAME);
			// The channel ID and name come from string resources. Creating a channel whose ID
			// already exists does not fail on the platform, so this can run on every launch.
			int importance = NotificationManager.IMPORTANCE_HIGH; //重要度高
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

			nm.createNotificationChannel(channel);
		}
	}

	private void continueSplash() {
		Logger.verbose(TAG, "continueSplash");
		// プッシュ登録
		registerPush();

		// 1秒表示して次へ
		splash  = new Handler();
		// The Handler is created without an explicit looper, so the delayed run happens on the
		// thread that calls continueSplash, here the main thread.
		splash.postDelayed(new NextScreenRunnable(),1000);
	}

    /* プッシュ登録
     *
     */
	private void registerPush() {
		Logger.debug(TAG, "pushRegist start");
		// Any exception from reading the sender ID or registering is logged and swallowed, so the
		// splash still moves on.
		try {
			AppConfig config = getConfig();
			String senderId = config.getValue("GCM_SENDER_ID");
			SgpFCMRegister push = new SgpFCMRegister(this);
			push.register(senderId);
		} catch (Exception e){
			Logger.error(TAG,e.getMessage());
		}
	}

	  @SuppressLint("NewApi")
	    private void checkStoragePermission(){
	        int permissionState = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        Logger.debug(TAG, "checkSgpPermission isExternal = "+permissionState);
	        if(permissionState != PackageManager.PERMISSION_GRANTED){
	            // Request code 1 is the one onRequestPermissionsResult waits for. When the
	            // permission is already granted, the splash continues without a dialog.
	            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
	        } else{
	            Logger.debug(TAG, "権限有り");
	            //ここでプッシュを登録
	            continueSplash();
	        }
	    }

	/**
	 * Built lazily on first use and reused afterwards; registerPush reaches the same instance
	 * through this method.
	 */
	public AppConfig getConfig()
	{
		if (config == null)
		{
			config = new AppConfig(this);
		}

		return config;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SgpSettings settings	= SgpSettings.getInstance(this);

		config = getConfig();

		setContentView(R.layout.sgp_splash_activity_layout);

		String backgroundColor	= settings.getSplashBackgroundColor();
		// An empty or missing setting leaves the layout's own background; a non-empty one must
		// parse with Color.parseColor.
		if (!TextUtils.isEmpty(backgroundColor)) {
			LinearLayout base   = (LinearLayout)findViewById(R.id.sgpSplashBase);
			base.setBackgroundColor(Color.parseColor(backgroundColor));
		}
		String logoName			= settings.getSplashLogo();
		if (!TextUtils.isEmpty(logoName)) {
			ImageView image	= (ImageView)findViewById(R.id.sgpSplashLogo);
			image.setImageDrawable(settings.getDrawable(logoName));
		}

        //バージョンがAndroid6.0以上の場合
        if(SgpVersionUtils.isMarshmallowAndOver()) {
        	Logger.verbose(TAG, "isMarshmallowAndOver");
            //外部ストレージの利用にダイアログ出力
            checkStoragePermission();
        } else{
        	// プッシュ登録
        	// 1秒表示して次へ
        	continueSplash();
        }

        // O
        createNotificationChannel();
	}

	/**
	 * パーミッションが選択された場合に呼び出されます.
	 * @param requestCode リクエストコード
	 * @param permissions パーミッション
	 * @param grantResults パーミッション判定結果
	 */
   @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug(TAG, "onRequestPermissionsResult requestCode = "+requestCode);
        int	grantResultsLength	= grantResults.length;
        Logger.debug(TAG, "grantResultsLength  = "+grantResultsLength);
        switch (requestCode) {
            case 1:
                boolean checkResult = false;
                // The platform gives an empty array when the request was interrupted, and the
                // splash then continues as if granted. Any denial shows the storage message and
                // finishes the splash once confirmed, so no next screen opens.
                if(grantResultsLength  > 0){
                    checkResult  = true;
                    for(int grantResult : grantResults) {
                        if(grantResult != PackageManager.PERMISSION_GRANTED) {
                            checkResult = false;
                            break;
                        }
                    }
                    Logger.debug(TAG, "checkResult = "+checkResult);
                    if(checkResult) {
                        Logger.debug(TAG, "許可");
                        //プッシュ登録
                        continueSplash();
                    } else {
                        Logger.debug(TAG, "拒否");
                        DialogHelper.showConfirm(this,new DialogHelper.ButtonListener() {
							@Override
							public void onClick(int which) {
								finish();
							}
						}, getString(R.string.SGP_MSG_ERR_EXTERNAL_STORAGE));
                    }
                } else {
                    Logger.debug(TAG, "grantResultsLength 0");
                    //プッシュ登録
                    continueSplash();
                }
                break;
            default:
                break;
        }
    }


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
    public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A splash closed or recreated before its second is up opens no next screen.
		if (splash != null) {
			splash.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

    class NextScreenRunnable implements Runnable {
        @Override
        public void run() {
        	Intent intent;

    		SgpApplication application	= SgpApplication.getInstance(SgpSplashActivity.this);
            String openingMovie	= application.getSettings().getValue("OPENING_MOVIE");
            // The movie screen is chosen only when the application enables it and OPENING_MOVIE
            // holds non-blank text; otherwise the web view opens.
            if (application.isOpeningMovieEnabled() && openingMovie != null && openingMovie.trim().length() > 0) {
            	intent = new Intent(getApplication(), SgpMovieActivity.class);
            } else {
            	intent = new Intent(getApplication(), SgpWebviewActivity.class);
            }
            // The next screen starts a new task with CLEAR_TOP, and the splash finishes right
            // after, so Back from that screen does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
