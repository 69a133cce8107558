/*
 * Lets the user pick one of the device's Google accounts and returns the chosen ID to the calling
 * activity as its result. onStart checks a permission or requests account access, depending on the
 * platform level. loadAccounts then builds a GoogleOauthLogin helper and fills the list, and a tap
 * on a row's button passes the account name to that helper. The helper's callback either reports
 * an error through showError or calls registerGoogleId. When the launching intent carried request
 * code 4, registerGoogleId posts the ID to the server's link/ endpoint before finishing. The
 * fields mode, accountHelper and lastClickTime are shared by these callbacks and the list rows.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.ServerRequest;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.oauth.GoogleOauthLogin;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpVersionUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SgpOauthActivity extends SgpBaseActivity {

	/**
	 * Created anew on every loadAccounts call. The list rows, the background account lookup and
	 * onActivityResult all use whichever instance was made last, so loadAccounts must run before
	 * any of them.
	 */
	private GoogleOauthLogin accountHelper = null;
	/**
	 * 連打防止用の最終押下時刻.
	 */
	private long lastClickTime = 0;
	/**
	 * Copied from the launching intent's "requestCode" extra in loadAccounts. A value of 4 makes
	 * registerGoogleId link the ID on the server; any other value finishes at once with the ID and
	 * the stored termId.
	 */
	private int	mode = 0;

	/**
	 * These are the request codes that onActivityResult and onRequestPermissionsResult switch on,
	 * so the two must stay distinct.
	 */
	final int recoverRequestCode = 1001;
	final int permissionRequestCode = 1002;


	/**
	 * 結果表示.
	 */
	private void showError(int statusCode) {
		// Clearing the timestamp re-enables the row buttons, which otherwise ignore taps for 30
		// seconds after a selection.
		lastClickTime = 0;
		String message = null;
		LinearLayout progress = (LinearLayout)self.findViewById(R.id.sgpOauthProgress);
		progress.setVisibility(View.GONE);

		// Codes 432 to 434 are server-specific answers, and 0 is what both callers pass when no
		// JSON came back. Any other code is shown zero-padded to three digits, e.g. 500 gives
		// "CODE:OA500" and 7 gives "CODE:OA007".
		switch (statusCode) {
			case 432:
				message	= self.getString(R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT);
				break;
			case 433:
				message	= self.getString(R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID);
				break;
			case 434:
				message	= self.getString(R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE);
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				message	= self.getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN);
				break;
			case 0:
				message = self.getString(R.string.SGP_MSG_ERR_NETWORK) + "\nCODE:OA000";
				break;
			default:
				message	= self.getString(R.string.SGP_MSG_ERR_OTHER) + String.format(Locale.US, "\nCODE:OA%03d", statusCode);
				break;
		}

		if (message == null) {
			finishWithResult(Activity.RESULT_CANCELED, null);
		} else {
			DialogHelper.showMessage(self, message);
		}
	}

	/**
	 * アカウント表示.
	 */
	private void showAccounts(Account[] accounts) {
		// アカウントの一覧をListViewに表示
		ListView accountListView = (ListView)findViewById(R.id.sgpOauthListView);
		//ListViewにアダプターをセット
		accountListView.setAdapter(new AccountAdapter(this, accounts));
	}

	/**
	 * GoogleIDリンク.
	 */
	private void registerGoogleId(final String googleId) {
		// Only mode 4 talks to the server; every other mode skips the request and returns the ID
		// immediately.
		List<NameValuePair> params	= new ArrayList<NameValuePair>();

		String  baseUrl	= settings.getOauthUrl();
		if (mode == 4) {
			// Google Id リンク
			baseUrl	+= "link/";

			// The link request identifies the existing session by the termId and authCode held on
			// the application object, plus the newly chosen Google ID.
			params.add(new BasicNameValuePair("termId", app.getTermId()	));
			params.add(new BasicNameValuePair("authCode", app.getAuthCode()	));
			params.add(new BasicNameValuePair("googleId", googleId	));

			ServerRequest   serverRequest   = new ServerRequest(self);
			serverRequest.post(new ServerRequest.PostFinishedListener() {
				@Override
				public void onPostFinished(JSONObject json) {
					String authCode = null;
					// Selection is re-enabled as soon as the server answers, whatever the outcome.
					lastClickTime = 0;
					try {
						int statusCode  = 0;
						// A null response keeps statusCode at 0, which showError reports as a
						// network failure.
						if(json != null) {
							statusCode  = (Integer)json.get("status");
						}
						if (mode == 4) {
							// Only 200 and 201 count as success. The ID is then stored on the
							// application object, and the status code itself becomes the
							// activity's result code, with the ID in the "googleId" extra.
							if(statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
								showError(statusCode);
							} else {
								app.setGoogleId(googleId);
								Intent intent	= new Intent();
								intent.putExtra("googleId", googleId	);
								finishWithResult(statusCode, intent);
							}
						} else {
							boolean failed;
							switch (mode) {
								case 2:
									// 404 はエラー扱いしない
									failed = statusCode != HttpURLConnection.HTTP_OK
											&& statusCode != HttpURLConnection.HTTP_CREATED
											&& statusCode != HttpURLConnection.HTTP_NOT_FOUND;
									break;
								case 3:
									failed = statusCode != HttpURLConnection.HTTP_OK
											&& statusCode != HttpURLConnection.HTTP_CREATED;
									break;
								default:
									failed = false;
									break;
							}
							if (failed) {
								showError(statusCode);
							} else {
								String termId = null;
								String facebookId = null;
								if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
									JSONObject entry = json.getJSONObject("entry");
									termId = entry.getString("termId");
									if (termId == null || termId.trim().length() == 0) {
										throw new JSONException("termId is null");
									}
									authCode = entry.getString("authCode");
									if (authCode == null || authCode.trim().length() == 0) {
										throw new JSONException("authCode is null");
									}
									String entryGoogleId = entry.getString("googleId");
									facebookId = entry.getString("facebook_id");
									app.setTermId(termId);
									if (mode == 3) {
										app.saveAuth(authCode, entryGoogleId, facebookId);
									}
								}
								Intent intent	= new Intent();
								intent.putExtra("googleId", googleId);
								intent.putExtra("termId", termId);
								intent.putExtra("authCode", authCode);
								intent.putExtra("facebookId", facebookId);
								finishWithResult(statusCode, intent);
							}
						}
					} catch (JSONException e) {
						// A response without "status" lands here as a JSONException. The dialog is
						// shown, but lastClickTime has already been reset above, so the buttons
						// work again.
						logError(e.getMessage());
						showErrorDialog(self, e.getMessage());
					}
				}

			}, baseUrl, params);
		} else {
			// Google Id ログイン
			Intent intent	= new Intent();
			// The result code 0 here is the same value as Activity.RESULT_CANCELED; the chosen ID
			// and the stored termId travel in the extras.
			intent.putExtra("googleId", googleId);
			intent.putExtra("termId", app.getTermId());
			finishWithResult(0, intent);
		}
	}


	/**
	 * GET_ACCOUNTS 権限を確認する.
	 */
	@SuppressLint("NewApi")
	private void checkAccountsPermission() {
		// If the permission is already granted, accounts load straight away. Otherwise the user
		// first sees the configured explanation, and only confirming it triggers the system
		// request handled in onRequestPermissionsResult.
		if( checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
			loadAccounts();
		} else {
			String message	= settings.getValue("SGP_MSG_GET_ACCOUNTS_ACCESS");
			DialogHelper.showConfirm(self, new DialogHelper.ButtonListener() {
				@Override
				public void onClick(int which)	{
					requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, permissionRequestCode);
				}
			}, message);
		}
	}

	/**
	 * アカウント情報取得.
	 */
	private void loadAccounts() {
		// Re-read on each load, so mode always matches the intent that started this activity.
		mode = getIntent().getIntExtra("requestCode", 0);

		accountHelper = new GoogleOauthLogin(this, new GoogleOauthLogin.GoogleOauthListener() {

			@Override
			public void onResult(JSONObject result) {
				// statusCode ends as 0 for a null result, -1 for a result without "status", or the
				// reported value otherwise.
				try {
					int statusCode  = 0;
					if(result != null) {
						if(result.has("status")) {
							statusCode  = (Integer)result.get("status");
						} else {
							statusCode  = -1;
						}
					}
					// A negative status is treated as a quiet cancel: the spinner is hidden and
					// taps are re-enabled, with no message.
					if(statusCode < 0) {
						lastClickTime = 0;
						LinearLayout progress = (LinearLayout)self.findViewById(R.id.sgpOauthProgress);
						progress.setVisibility(View.GONE);
					} else {
						if(statusCode == HttpURLConnection.HTTP_OK
								|| statusCode == HttpURLConnection.HTTP_CREATED) {
							// A 200 or 201 result must carry "googleId"; if it is missing, the
							// JSONException path below resets the UI and shows the message.
							String googleId = (String)result.get("googleId");
							registerGoogleId(googleId);
						} else {
							showError(statusCode);
						}
					}
				} catch (JSONException e) {
					lastClickTime = 0;
					LinearLayout progress = (LinearLayout)self.findViewById(R.id.sgpOauthProgress);
					progress.setVisibility(View.GONE);
					logError(e.getMessage());
					showErrorDialog(self, e.getMessage());
				}
			}
		});

		// 初期状態ではプログレスを消す
		LinearLayout progress = (LinearLayout)self.findViewById(R.id.sgpOauthProgress);
		// The spinner is shown only when a row's button is tapped, so each load starts with it
		// hidden.
		progress.setVisibility(View.GONE);

		// VERSION O の場合
		if (SgpVersionUtils.isOreoAndOver()) {
			// From Oreo on, account access is requested through GoogleAuthUtil off the main thread
			// before listing. The two fields carry a recoverable failure from the background
			// thread over to onPostExecute.
			new AsyncTask<String, Void, Account[]>() {
				boolean recoverNeeded;
				UserRecoverableAuthException recoverException;

				{
					recoverNeeded = false;
				}

				@Override
				protected Account[] doInBackground(String... params) {
					try {
						// Other auth and I/O failures are ignored and the account list is still
						// read; an empty list then leads to the no-account message.
						GoogleAuthUtil.requestGoogleAccountsAccess(self);
					} catch (UserRecoverableAuthException e) {
						recoverException = e;
						recoverNeeded = true;
					} catch (GoogleAuthException ignore) {
					} catch (IOException ignore) {
					}
					return accountHelper.getAccounts();
				}

				@Override
				protected void onPostExecute(Account[] accounts) {
					// A recoverable failure takes precedence over any accounts found. The user
					// confirms, and the exception's intent is launched and answered in
					// onActivityResult under recoverRequestCode.
					if(recoverNeeded) {
						String message	= settings.getValue("SGP_MSG_GET_ACCOUNTS_ACCESS");
						DialogHelper.showConfirm(self, new DialogHelper.ButtonListener() {
							@Override
							public void onClick(int which) {
								startActivityForResult(recoverException.getIntent(), recoverRequestCode);
							}
						}, message);
					} else if(accounts != null && accounts.length != 0) {
						showAccounts(accounts);
					} else {
						// With no account available, the only choice offered leads to handleBack.
						String message	= settings.getValue("SGP_MSG_ERR_ACCOUNT_NONE");
						DialogHelper.showConfirm(self, new DialogHelper.ButtonListener() {
							@Override
							public void onClick(int which)	{
								handleBack();
							}
						}, message);
					}
				}
			}.execute();
		} else {
			// Below Oreo the accounts are read directly on the calling thread.
			Account[] accounts = accountHelper.getAccounts();
			if(accounts != null && accounts.length != 0) {
				showAccounts(accounts);
			} else {
				String message	= settings.getValue("SGP_MSG_ERR_ACCOUNT_NONE");
				DialogHelper.showConfirm(self, new DialogHelper.ButtonListener() {
					@Override
					public void onClick(int which)	{
						handleBack();
					}
				}, message);
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the recovery request is handled; other request codes are only logged.
		Logger.info(logTag, "onActivityResult " + requestCode + "," + resultCode + "," + data);
		switch (requestCode) {
			case recoverRequestCode:
				// If access is granted, the accounts are listed again; if it is refused, this
				// activity ends cancelled.
				if (resultCode == Activity.RESULT_OK) {
					showAccounts(accountHelper.getAccounts());
				} else {
					finishWithResult(Activity.RESULT_CANCELED, null);
				}
				break;
		}
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The lint warning is suppressed because super.onCreate is not called directly;
		// super.createActivity is called with false instead.
		super.createActivity(savedInstanceState,false);
		setContentView(R.layout.sgp_oauth_activity_layout);
		setupTitleBar();

		// Every size here is passed with the base 640, e.g. 24 for the title text, 74 for the
		// title height, 267 by 71 for the cancel image, and buttonMargins for its margins.
		float	textSize	= SgpImageUtil.getTextSize(self, 640, 24);

		TextView title	= (TextView)findViewById(R.id.sgpOauthTitle);
		title.setText(settings.getOauthTitle());
		title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);

		String settingColor	= settings.getValue("OAUTH_TITLE_COLOR");
		if (settingColor != null && settingColor.length() > 0) {
			// A non-empty OAUTH_TITLE_COLOR must be in a format Color.parseColor accepts, or it
			// throws IllegalArgumentException during onCreate.
			title.setTextColor(Color.parseColor(settingColor));
		}
		String backGround	= settings.getOauthTitleBackground();
		if (backGround != null && backGround.length() > 0) {
			// The title background spans the full display width.
			int width	= SgpImageUtil.getDispWidth(self);
			int height	= SgpImageUtil.getSize(self, 640, 74);
			title.setBackgroundDrawable(SgpImageUtil.resizeDrawable(self, settings.getDrawable(backGround), width, height));
		}

		ImageButton btn	= (ImageButton)findViewById(R.id.sgpOauthButtonCancel);
		String btnStr	=settings.getOauthCancelButton();
		// Without a configured image, the button keeps its layout's look but still cancels.
		if (btnStr != null && btnStr.length() > 0) {
		   	int width	= SgpImageUtil.getSize(self, 640, 267);
		   	int height	= SgpImageUtil.getSize(self, 640, 71);
			btn.setImageDrawable(SgpImageUtil.resizeDrawable(self, settings.getDrawable(btnStr), width, height));
			btn.getLayoutParams().height	= height;
			btn.getLayoutParams().width		= width;
			btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ViewGroup.MarginLayoutParams layout	= (ViewGroup.MarginLayoutParams)btn.getLayoutParams();
			// setMargins takes left, top, right and bottom, so buttonMargins gives 20 above and
			// below and none at the sides.
			layout.setMargins(
					SgpImageUtil.getSize(this, 640, buttonMargins[0]),
					SgpImageUtil.getSize(this, 640, buttonMargins[1]),
					SgpImageUtil.getSize(this, 640, buttonMargins[2]),
					SgpImageUtil.getSize(this, 640, buttonMargins[3]));
			btn.invalidate();
		}

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns RESULT_CANCELED with no data, the same result as a refused
				// permission or a refused recovery.
				finishWithResult(Activity.RESULT_CANCELED, null);
			}
		});
	}

	private static final int[] buttonMargins  = new int[]{0, 20, 0, 20};

	/**
	 * パーミッションが選択された場合に呼び出されます.
	 * @param requestCode リクエストコード
	 * @param permissions パーミッション
	 * @param grantResults パーミッション判定結果
	 */
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.debug(logTag, "onRequestPermissionsResult requestCode = "+requestCode);
		// The platform passes an empty array when the request was interrupted; that case still
		// loads accounts, while a single denial cancels the activity.
		int	grantResultsLength	= grantResults.length;
		boolean checkResult = false;
		switch (requestCode) {
		    case permissionRequestCode:
			    if(grantResultsLength  > 0){
				    checkResult  = true;
				    for(int grantResult : grantResults) {
					    if(grantResult != PackageManager.PERMISSION_GRANTED) {
						    checkResult = false;
						    break;
					    }
				    }
				    Logger.debug(logTag, "checkResult = "+checkResult);
				    if(checkResult) {
					    loadAccounts();
				    } else {
					    finishWithResult(Activity.RESULT_CANCELED, null);
				    }
			    } else {
			    	// コンセントがリクエストされていない場合
				    loadAccounts();
			    }
			    break;
			default:
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// VERSION O 以上の場合
		if (SgpVersionUtils.isOreoAndOver()){
			// onStart runs each time the activity becomes visible, including after the recovery
			// screen closes, so the account list is reloaded on every return here.
			loadAccounts();
		} else {
			// VERSION M 以上の場合
			if (SgpVersionUtils.isMarshmallowAndOver()) {
				// From Marshmallow up to Oreo, GET_ACCOUNTS is a runtime permission and is checked
				// first; older versions load directly.
				checkAccountsPermission();
			} else {
				loadAccounts();
			}
		}
	}

    /**
     * Each getView call inflates a fresh row from the layout and stores its holder as the row's
     * tag; convertView is not used.
     */
    class AccountAdapter<T> extends BaseAdapter {
        private final T[] items;
        private final LayoutInflater inflater;
        public AccountAdapter(Context context,T[] items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }
        @Override
        public int getCount() {
            return items.length;
        }
        @Override
        public T getItem(int position) {
            return items[position];
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @SuppressLint({ "InflateParams", "ViewHolder" })
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	//レイアウトの設定
            View vi = inflater.inflate(R.layout.sgp_oauth_listview_layout, null);

            AccountViewHolder holder = new AccountViewHolder();

            holder.selectButton  = (ImageButton) vi.findViewById(R.id.sgpOauthBtn);
            String btnStr	=settings.getOauthSelectButton();
            if (btnStr != null && btnStr.length() > 0) {
    			Drawable drawable	= settings.getDrawable(btnStr);
    			holder.selectButton.setImageDrawable(drawable);
    			holder.selectButton.invalidate();
            }
            holder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Taps within 30 seconds of the last accepted one are ignored. For example,
                	// after a tap at 100000 ms, one at 120000 is dropped (100000 ≥ 90000), while
                	// one at 131000 goes through. Error paths reset lastClickTime to 0, so the
                	// next tap is accepted at once.
                	long now = Calendar.getInstance().getTimeInMillis();
                	if (lastClickTime >= now - 30000) {
                		// 30秒以内の複数押下は無視
                		return;
                	}
            		LinearLayout progress = (LinearLayout)self.findViewById(R.id.sgpOauthProgress);
                	if(progress != null) {
                		progress.setVisibility(View.VISIBLE);
                	}
                    // position is captured from getView, so each button selects the account of its
                    // own row.
                    Account account = (Account)getItem(position);
                    if(account == null) {
                    	lastClickTime = 0;
                    	if(progress != null) {
                    		progress.setVisibility(View.GONE);
                    	}
                    } else {
                    	// The timestamp is set only once an account is actually passed on; a null
                    	// entry hides the spinner again and leaves taps enabled.
                    	lastClickTime = now;
                    	accountHelper.onAccountSelected(account.name);
                    }
                }
            });
            // Account情報の表示
            holder.nameView	 = (TextView) vi.findViewById(R.id.sgpOauthItem);
            // The cast relies on the adapter having been built with Account items, as showAccounts
            // does.
            holder.nameView.setText(((Account)items[position]).name);
            vi.setTag(holder);
            // リスト背景色の表示
            String listBack	 = settings.getOauthListBackground();
            vi.setBackgroundDrawable(settings.getDrawable(listBack));
            RelativeLayout listBase   = (RelativeLayout) vi.findViewById(R.id.sgpOauthListBase);
            // Giving the row base a click listener makes it clickable, so taps outside the select
            // button are consumed and do nothing; only the button selects an account.
            listBase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return vi;
        }

        class AccountViewHolder {
            ImageButton selectButton;
            TextView    nameView;
        }
    }
}
