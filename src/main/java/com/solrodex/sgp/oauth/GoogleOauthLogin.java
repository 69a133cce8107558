/*
 * Signs a user in with a Google account on the device and reports the outcome as a JSON object to
 * a listener. getAccounts must run first, because it creates the AccountManager and the
 * name-to-account map. onAccountSelected then asks the user to confirm, and a positive answer
 * calls requestAuthToken. authCallback receives either an intent to launch or a token; a token is
 * posted to Google's tokeninfo endpoint. handleTokenInfo then either retries with a fresh token or
 * reports the status and account name. The account list view is disabled while a request runs, and
 * a status of -1 marks a cancel or an account-manager error.
 */
package com.solrodex.sgp.oauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.ServerRequest;
import com.solrodex.sgp.dialog.DialogHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleOauthLogin  {
	
	/**
	 * Receives the final JSON result. It holds "status" and, only for status 200 or 201,
	 * "googleId" set to the account name.
	 */
	public interface GoogleOauthListener {
	public void onResult(JSONObject result);
	};
	
	private SgpBaseActivity activity = null;
	private Account account = null;
	/**
	 * Holds the last bundle from getAuthToken, which is read either for a launch intent or for the
	 * auth token.
	 */
	private Bundle result = null;
	/**
	 * Holds the last token received, kept so handleTokenInfo can invalidate it before requesting
	 * another.
	 */
	private String accessToken = null;
	private AccountManager accountManager = null;
	/**
	 * Filled by getAccounts and read by onAccountSelected, which fails on a null map if
	 * getAccounts was never called.
	 */
	private HashMap<String, Account> accountsByName = null;
	private GoogleOauthListener listener = null;
	
	public GoogleOauthLogin(SgpBaseActivity activity, GoogleOauthListener listener) {
		this.activity = activity;
		this.listener = listener;
	}
	
	/**
	 * Decides from the tokeninfo reply whether to retry or to report. A code of 401 with a known
	 * token, or a status of 400 with error "invalid_token", invalidates the cached token and
	 * requests a new one, and no result is sent. Otherwise the reply's status is reported,
	 * defaulting to 0 when it is absent or the reply is null.
	 */
	private void handleTokenInfo(JSONObject param) {
		try {
			int code;
			String googleId = null;
			int status = 0;
			if (param != null) {
				code = 0;
				if (param.has("code")) {
					// The casts need Integer values. Any other type throws, the catch logs it, and
					// the listener is never called.
					code = (Integer)param.get("code");
				}
				if (code == HttpURLConnection.HTTP_UNAUTHORIZED && accessToken != null) {
					accountManager.invalidateAuthToken("com.google", accessToken);
					// A retry goes back through authCallback, which posts the new token and ends
					// up here again.
					requestAuthToken();
					return;
				}
				if (param.has("status")) {
					status = (Integer)param.get("status");
				}
				if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
					if (param.has("error")) {
						if (((String)param.get("error")).compareTo("invalid_token") == 0) {
							if (accessToken != null) {
								accountManager.invalidateAuthToken("com.google", accessToken);
							}
							requestAuthToken();
							return;
						}
					}
				}
			}
			if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
				googleId = account.name;
			}
			JSONObject result = new JSONObject();
			result.put("status", status);
			result.put("googleId", googleId);
			this.listener.onResult(result);
		} catch (JSONException e) {
			this.activity.getSettings().logError("SgpOauthGoogle", e.getMessage());
		} catch (Exception e) {
			this.activity.getSettings().logError("SgpOauthGoogle", e.getMessage());
		}
	}
	
	private void requestAuthToken() {
		try {
			// The outcome arrives in authCallback, and the scope string requests access to the
			// basic user profile.
			accountManager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile", null, activity, authCallback, null);
		} catch (Exception e) {
			this.activity.getSettings().logError("SgpOauthGoogle", e.getMessage());
		}
	}
	/**
	 * Runs when getAuthToken completes. It re-enables the account list, then on cancel, network or
	 * authenticator error reports status -1. The last two errors also show a message dialog. On
	 * success it either starts the returned intent or posts the token to tokeninfo.
	 */
	private AccountManagerCallback<Bundle> authCallback =
	    new AccountManagerCallback<Bundle>() {
		@Override
	    public void run(AccountManagerFuture<Bundle> future) {
			JSONObject result = new JSONObject();
			try {
				ListView lv = (ListView)activity.findViewById(R.id.sgpOauthListView);
				lv.setEnabled(true);
				try {
					// This pre-filled failure result is the one sent by each early return below.
					result.put("status", -1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					GoogleOauthLogin.this.result = future.getResult();
				} catch (OperationCanceledException e) {
					listener.onResult(result);
					return;
				} catch (IOException e) {
					listener.onResult(result);
					activity.getSettings().logError("SgpOauthGoogle", "IOException");
					String message = activity.getString(R.string.SGP_MSG_ERR_NETWORK);
					DialogHelper.showMessage(activity, message);
					return;
				} catch (AuthenticatorException e) {
					listener.onResult(result);
					activity.getSettings().logError("SgpOauthGoogle", "AuthenticatorException");
					String message = activity.getString(R.string.SGP_MSG_ERR_GOOGLEID);
					DialogHelper.showMessage(activity, message);
					return;
				}
	        	Intent intent = (Intent)GoogleOauthLogin.this.result.get(AccountManager.KEY_INTENT);
	        	if (intent != null) {
	        		// Clearing NEW_TASK keeps the launched activity in the current task, so its
	        		// result can come back through startActivityForResult with request code 0. The
	        		// listener is not called on this path.
	        		intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
	        		activity.startActivityForResult(intent, 0);
	        	}
	        	else {
	        		// The token is stored in the field so handleTokenInfo can invalidate it if
	        		// tokeninfo rejects it.
	        		accessToken = GoogleOauthLogin.this.result.getString(AccountManager.KEY_AUTHTOKEN);
	        		List<NameValuePair> nameValue = new ArrayList<NameValuePair>();
	        		nameValue.add(new BasicNameValuePair(
	        				"access_token",
	        				accessToken));
	        		ServerRequest request = new ServerRequest(activity);
	        		// The server's JSON reply goes straight to handleTokenInfo.
	        		request.post(new ServerRequest.PostFinishedListener() {
	        			@Override
	        			public void onPostFinished(JSONObject res) {
	        				GoogleOauthLogin.this.handleTokenInfo(res);
	        			}
	        		},
	        		"https://www.googleapis.com/oauth2/v1/tokeninfo", nameValue);
	        	}
	        } catch (Exception e) {
	        	activity.getSettings().logError("SgpOauthGoogle", e.getMessage());
	        }
	    }
	};
	
	/**
	 * Ignores a null name and any name missing from the map built by getAccounts. For a known
	 * name, it disables the list and shows a confirm dialog naming the account. The positive
	 * button calls requestAuthToken; any other button re-enables the list and reports status -1.
	 */
	public void onAccountSelected(String accountName) {
		if (accountName == null) {
			return;
		}
		this.account = accountsByName.get(accountName);
		if (this.account != null) {
			ListView lv = (ListView)activity.findViewById(R.id.sgpOauthListView);
			lv.setEnabled(false);
			String message = activity.getString(R.string.SGP_MSG_CHOOSE_GOOGLEID);
			if (message != null) {
				message += "\n" + accountName;
				message += "\n" + activity.getString(R.string.SGP_MSG_CHOOSE_GOOGLEID_NOTE);
				DialogHelper.showChoiceDialog(activity,
						new DialogHelper.ButtonListener() {	
							@Override
							public void onClick(int button) {
								if (button == DialogInterface.BUTTON_POSITIVE) {
									requestAuthToken();
								}
								else {
									ListView lv = (ListView)activity.findViewById(R.id.sgpOauthListView);
						        	lv.setEnabled(true);
						        	JSONObject result = new JSONObject();
									try {
										result.put("status", -1);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									listener.onResult(result);
								}
							}
						},
						message);
			}
		}
	}
	/**
	 * Creates the AccountManager on the first call only, but rebuilds the name map from the
	 * current Google accounts on every call. If two accounts share a name, the later one wins.
	 */
	public Account[] getAccounts() {
		if (accountManager == null) {
			accountManager = AccountManager.get(activity);	
		}
		Account[] accounts = accountManager.getAccountsByType("com.google");
		accountsByName = new HashMap<String, Account>();
        for (int i=0; i<accounts.length; i++) {
        	accountsByName.put(accounts[i].name, accounts[i]);
        }	
        return accounts;
	}
}
