/*
 * Fetches a Firebase token for a sender ID on a background thread, then passes it on the main
 * thread to SgpPushManager and to Tapjoy. register starts an AsyncTask whose background step calls
 * fetchToken and whose post-execute step calls onTokenReceived. Both steps are protected, so a
 * subclass can replace either one. Only the application context is kept, and a new SgpPushManager
 * is built for each token.
 */
package com.solrodex.sgp.fcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solrodex.sgp.log.Logger;
import com.tapjoy.Tapjoy;

import java.io.IOException;

public class SgpFCMRegister {
    private static final String TAG = SgpFCMRegister.class.getSimpleName();

    private Context context   = null;

    public SgpFCMRegister(Context context) {
    	// The application context is stored rather than the one passed in, so the registrar never
    	// keeps a reference to an activity.
    	this.context = context.getApplicationContext();
    }

    public void register(String senderId) {
	      new AsyncTask<String, Void, String>() {
	          @Override
	          protected String doInBackground(String... params) {
	            String senderId = params[0];
	            return fetchToken(senderId);
	          }

	          @Override
	          protected void onPostExecute(String token) {
	        	  onTokenReceived(token);
	          }
	      }.execute(senderId);
    }
    
    protected String fetchToken(String senderId) {
	    String regId = null;
	    try {
	    	FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
			regId = instanceId.getToken(senderId, "FCM");
	    } catch (IOException e) {
			Logger.error(TAG, e.getMessage());
		}
	    // Returns null when getToken throws IOException, and that null still reaches
	    // onTokenReceived.
	    return regId;
    }

    protected void onTokenReceived(String token) {
    	Logger.info(TAG, "SgpFCMRegister.register regId : " + token);
    	
    	// A null or empty token is still passed on, and SgpPushManager.registerDevice returns
    	// without posting in that case.
    	SgpPushManager push = new SgpPushManager(context);
    	push.register(token);
    	
    	// タップジョイへトークンを送信
		Tapjoy.setDeviceToken(token);
    }
}
