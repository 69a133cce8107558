/*
 * Sends a device push token to the app's own server. register runs registerDevice on an AsyncTask.
 * registerDevice reads the app ID and key from SgpApplication, resolves the device-token URL
 * through ServerEndpoint, builds a form body with RequestBuilder, and hands both to
 * postDeviceToken for an HTTP POST. Every failure is logged and turned into a false result, which
 * the task itself only logs.
 */
package com.solrodex.sgp.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.common.RequestBuilder;
import com.solrodex.sgp.common.ServerEndpoint;
import com.solrodex.sgp.net.HttpConnector;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;

public class SgpPushManager {
    private static final String TAG = SgpPushManager.class.getSimpleName();

    private AsyncTask<String, Void, Boolean> registerTask;

    private Context context = null;

    /**
     * @param context applicationContext
     */
    public SgpPushManager(Context context) {
        // registerDevice later casts this context's application context to SgpApplication, so the
        // context must belong to an app whose application class is SgpApplication.
        this.context = context;
    }
    
    private static void postDeviceToken(String url, String param) throws IOException {
    	Logger.info(TAG, "postDeviceToken endpoint = " + url + " body = " + param);
    	HttpURLConnection urlConnection = null;
        PrintStream ps = null;
    	try {
        	urlConnection = HttpConnector.openConnection(url);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
    		
            ps = new PrintStream(urlConnection.getOutputStream());
            ps.print(param);
            // Closing the stream completes the request body before getResponseCode sends the
            // request and reads the status.
            ps.close();
            int status = urlConnection.getResponseCode();
            Logger.debug(TAG, "status = " + status);
            
            // Only 200 and 201 count as success. Any other status, including other 2xx codes, is
            // thrown as an IOException.
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                return;
            }
            throw new IOException("Post failed with error code " + status);
    	} finally {
    		// The connection is disconnected whether the post succeeds or throws.
    		if (urlConnection != null) {
    			urlConnection.disconnect();
    		}
    	}
    }

    public static boolean registerDevice(Context context, String token){
		// A missing context or an empty token is reported as success, and no request is made.
		if (context == null || TextUtils.isEmpty(token)) {
			return true;
		}
		boolean registered = true;
        try {
            SgpApplication appContext = (SgpApplication)context.getApplicationContext();

			String appId = appContext.getAppId();
			String appKey = appContext.getAppKey();
            
            ServerEndpoint endpoint = new ServerEndpoint(appContext.getConfig());
            
            String url = endpoint.getDeviceTokenEndpoint();
			String param = RequestBuilder.build(token, appId, appKey);
			
			postDeviceToken(url, param);
        } catch (Exception e) {
            String msg = "register Failed: " + e.getMessage();
            Logger.error(TAG, msg);
			registered = false;
        }
        return registered;
    }

    public void register(final String token) {
        // The task is kept in registerTask, but its Boolean result is only logged, and callers of
        // register get no outcome.
        registerTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... param) {
                boolean registered = false;
                String token = param[0];
                registered = registerDevice(context, token);
                Logger.debug(TAG, "doInBackground isRegist " + registered);
                return registered;

            }
        };
        registerTask.execute(token);
    }

}
