/*
 * Starts a play session or links an account by posting form parameters to the server, then reports
 * the outcome through a PlayCallback. startPlay and startPlayContinue both go through
 * startPlayInternal, which picks the create/ or get/ endpoint, stores the URL and parameters in
 * fields, and posts with the shared resultListener. On success that listener saves termId,
 * invitation code and status on the app object before calling onSuccess. A zero status shows a
 * retry dialog that re-posts the stored request. linkAccount posts to link/ with its own inline
 * listener, and because listener, url and params are fields, each new call replaces what a pending
 * request or retry will use.
 */
package com.solrodex.sgp;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import android.content.DialogInterface;

import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プレイ用API群を定義したクラス
 */
public class SgpPlay {

    /**
     * Supplies the settings (API base URL, market type, warning device, logging), the app object
     * where results are saved, and the strings and window for the retry dialog.
     */
    private SgpBaseActivity context = null;
    /**
     * URL and parameters of the most recent request; resultListener's retry button re-posts
     * exactly these, and linkAccount also overwrites them.
     */
    private String url = null;
    private ArrayList<NameValuePair> params = null;

    /**
     * Callback of the most recent call; since every call replaces it, a response to an earlier
     * request is reported to whichever callback was set last.
     */
    private PlayCallback listener = null;

    public SgpPlay(SgpBaseActivity context) {
        this.context = context;
    }

    /**
     * 認証コードを伏せたパラメータ文字列を返す
     */
    private static String maskParams(ArrayList<NameValuePair> list) {
        // Each pair's toString gives name=value, so [termId=abc, authCode=xyz] becomes
        // "[termId=abc, authCode=***]" for logging.
        ArrayList<String> masked = new ArrayList<String>();
        for (NameValuePair pair : list) {
            masked.add("authCode".equals(pair.getName()) ? pair.getName() + "=***" : pair.toString());
        }
        return masked.toString();
    }

    /**
     * プレイ時の共通処理を実行する
     * @param callback プレイ結果を返すコールバック
     * @param termId ゲームID
     * @param authCode 認証コード
     * @param googleId GoogleアカウントID
     * @param facebook_id FacebookアカウントID
     * @param invitationCode 招待コード
     * @param isChange 機種変更フラグ
     * @param isContinue 続きからプレイフラグ
     */
    private void startPlayInternal(PlayCallback callback, final String termId,
            final String authCode, final String googleId,
            final String facebook_id, final String invitationCode,
            final boolean isChange, final boolean isContinue) {

        // The authCode expression prints the value only when it is null or empty and prints ***
        // otherwise, so a real code never reaches this log line.
        Logger.debug("SgpPlay", "startPlay termId = " + termId
                + " authCode = " + (authCode == null || authCode.length() == 0 ? authCode : "***")
                + " isChange = " + isChange
                + " isContinue = " + isContinue);

        // Any exception while building or posting is only printed here; the callback is not
        // notified in that case.
        try {
            // Set before posting so that resultListener, which reads the field, reports to this
            // caller.
            listener = callback;

            ServerRequest sr = new ServerRequest(context);
            // A fresh list replaces the previous one, so a later retry re-sends these parameters.
            params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("marketType", context.getSettings().getMarketType()));

            // ★　新規プレイor続きからプレイ
            boolean isNewPlay = !isContinue && (authCode == null || authCode.length() == 0);
            context.getSettings().log("SgpPlay", "isNew = " + isNewPlay);
            // A new play needs both no continue flag and no authCode: isContinue=false with
            // authCode "" goes to create/, while isContinue=true with no authCode goes to get/
            // with no authCode parameter.
            if (isNewPlay) {
                this.url = context.getSettings().getApiUrl() + "create/";
                Logger.debug("SgpPlay", "新規プレイ startPlay mUrl = " + url);
                params.add(new BasicNameValuePair("termId", termId));

                // Option parameters
                if (googleId != null && googleId.length() > 0) {
                    params.add(new BasicNameValuePair("googleId", googleId));
                }

                if (facebook_id != null && facebook_id.length() > 0) {
                    params.add(new BasicNameValuePair("facebookId", facebook_id));
                }

                // The invitation code is only added on the create/ branch; both public entry
                // points in this class pass null for it.
                if (invitationCode != null && invitationCode.length() > 0) {
                    params.add(new BasicNameValuePair("invitationCode", invitationCode));
                }
            } else {
                context.getSettings().log("SgpPlay", "続きからプレイ");
                // The get/ branch sends authCode and account IDs so the server can find an
                // existing play.
                this.url = context.getSettings().getApiUrl() + "get/";
                Logger.debug("SgpPlay", "startPlay mUrl = " + url);
                params.add(new BasicNameValuePair("termId", termId));

                // Option parameters
                if (authCode != null && authCode.length() > 0) {
                    params.add(new BasicNameValuePair("authCode", authCode));
                }

                if (googleId != null && googleId.length() > 0) {
                    params.add(new BasicNameValuePair("googleId", googleId));
                }

                if (facebook_id != null && facebook_id.length() > 0) {
                    params.add(new BasicNameValuePair("facebookId", facebook_id));
                }
            }

            // 警告デバイス
            params.add(new BasicNameValuePair("warningDevice", context.getSettings().getWarningDevice(context)));

            Logger.debug("SgpPlay", "startPlay mUrl = " + url + " param " + maskParams(params));
            // The response is handled by resultListener, which later uses the url and params
            // fields if the user chooses to retry.
            sr.post(resultListener, url, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通常のプレイ開始処理
     * @param callback プレイ結果を返すコールバック
     * @param termId ゲームID
     * @param authCode 認証コード
     * @param googleId GoogleアカウントID
     * @param facebook_id FacebookアカウントID
     */
    public void startPlay(PlayCallback callback, final String termId, final String authCode,
            final String googleId, final String facebook_id) {
        // With isContinue false, an empty or null authCode selects create/, and any other authCode
        // selects get/.
        startPlayInternal(callback, termId, authCode, googleId, facebook_id, null, false, false);
    }

    /**
     * 続きからプレイ開始処理
     * @param callback プレイ結果を返すコールバック
     * @param termId ゲームID
     * @param authCode 認証コード
     * @param googleId GoogleアカウントID
     * @param facebook_id FacebookアカウントID
     * @param isContinue 続きからプレイフラグ
     */
    public void startPlayContinue(PlayCallback callback, final String termId, final String authCode,
                                  final String googleId, final String facebook_id, final boolean isContinue) {
        // Passing isContinue true forces the get/ endpoint even when authCode is empty.
        startPlayInternal(callback, termId, authCode, googleId, facebook_id, null, false, isContinue);
    }

    /**
     * アカウント紐付け処理
     * @param callback プレイ結果を返すコールバック
     * @param termId ゲームID
     * @param authCode 認証コード
     * @param googleId GoogleアカウントID
     * @param facebook_id FacebookアカウントID
     */
    public void linkAccount(PlayCallback callback, final String termId, final String authCode, final String googleId,
            final String facebook_id) {
        Logger.info("SgpPlay", "startLinkAccount");

        // Shares the listener field with the play methods, so a play response arriving later
        // reports here too.
        listener = callback;

        ServerRequest sr = new ServerRequest(context);

        context.getSettings().log("SgpPlay", "アカウント紐付け");
        this.url = context.getSettings().getApiUrl() + "link/";

        // Unlike play requests, no marketType or warningDevice parameter is added.
        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("termId", termId));

        // Option parameters
        if (authCode != null && authCode.length() > 0) {
            params.add(new BasicNameValuePair("authCode", authCode));
        }

        if (googleId != null && googleId.length() > 0) {
            params.add(new BasicNameValuePair("googleId", googleId));
        }

        if (facebook_id != null && facebook_id.length() > 0) {
            params.add(new BasicNameValuePair("facebookId", facebook_id));
        }

        Logger.debug("SgpPlay", "startPlay mUrl = " + maskParams(params));
        // Unlike resultListener there is no retry dialog: a null result leaves status 0, which
        // falls to the default branch and reports onError(0).
        sr.post(new ServerRequest.PostFinishedListener() {
            @Override
            public void onPostFinished(JSONObject result) {

                try {
                    int status = 0;

                    if (result != null) {
                        // The status must be an Integer; any other type throws ClassCastException
                        // and ends as error 900.
                        status = (Integer) result.get("status");
                    }

                    switch (status) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            JSONObject entry = null;
                            // Here entry is optional; when it or its status key is missing, the
                            // saved status stays 0.
                            if (result.has("entry")) {
                                entry = (JSONObject) result.get("entry");
                            }
                            int jsonStatus = 0;
                            if (entry != null && entry.has("status")) {
                                String statusString = (String) entry.get("status");
                                // A non-numeric status string throws NumberFormatException, which
                                // is not a JSONException, so the caller gets 900.
                                jsonStatus = Integer.parseInt(statusString);
                            }

                            // ★　ゲーム管理ID(termID)を保存する
                            context.getApp().setTermId(termId);
                            Logger.verbose("SgpPlay", "setTermId = " + termId);

                            // ★　ステータス保存
                            context.getApp().setStatus(jsonStatus);
                            Logger.verbose("SgpPlay", "setStatus = " + jsonStatus);

                            // Success reports the arguments this call sent, not values read from
                            // the response; the saved termId is also the one passed in.
                            if (listener != null) {
                                listener.onSuccess(termId, authCode, googleId, facebook_id);
                            }
                            break;

                        default: {
                            if (listener != null) {
                                listener.onError(status);
                            }
                            break;
                        }
                    }

                } catch (JSONException je) {
                    // JSON access errors map to 424 and every other exception to 900, the same
                    // codes resultListener uses.
                    context.getSettings().logError("SgpPlay", je.getMessage());
                    if (listener != null) {
                        listener.onError(424);
                    }
                } catch (Exception e) {
                    context.getSettings().logError("SgpPlay", e.getMessage());
                    if (listener != null) {
                        listener.onError(900);
                    }
                }
            }
        }, this.url, params);

    }

    /**
     * Handles create/ and get/ responses and every retry of them; it reads listener, url and
     * params from the fields at the time it runs.
     */
    ServerRequest.PostFinishedListener resultListener = new ServerRequest.PostFinishedListener() {
        @Override
        public void onPostFinished(JSONObject result) {

            try {
                int status = 0;

                if (result != null) {
                    // A null result leaves status at 0, which the case 0 branch treats as a
                    // network failure.
                    status = (Integer) result.get("status");
                }

                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        // Here entry, termId and authCode are required; a missing key throws
                        // JSONException and the caller receives 424.
                        JSONObject entry = (JSONObject) result.get("entry");
                        String termId = (String) entry.get("termId");
                        // A blank value is also rejected as a JSONException, so termId "  " trims
                        // to empty and yields error 424.
                        if(termId == null || termId.trim().length() == 0) throw new JSONException("termId is null");

                        String authCode = (String) entry.get("authCode");
                        if(authCode == null || authCode.trim().length() == 0) throw new JSONException("authCode is null");

                        // Optional fields default to null; the response key is facebook_id while
                        // the request parameter is facebookId.
                        String googleId = (String) (entry.has("googleId") ? entry.get("googleId") : null);
                        String invitationCode = (String) (entry.has("invitationCode") ? entry.get("invitationCode") : null);
                        String facebookId = (String) (entry.has("facebook_id") ? entry.get("facebook_id") : null);
                        // The status arrives as a string and is parsed to an int; a missing status
                        // is saved as 0.
                        int jsonStatus = entry.has("status") ? Integer.parseInt((String) entry.get("status")) : 0;

                        // ★　ゲーム管理ID(termID)を保存する
                        context.getApp().setTermId(termId);
                        Logger.verbose("SgpPlay", "setTermId = " + termId);

                        // ★　招待コード保存
                        context.getApp().setInvitationCode(invitationCode);
                        Logger.verbose("SgpPlay", "setInvitationCode = " + invitationCode);

                        // ★　ステータス保存
                        context.getApp().setStatus(jsonStatus);
                        Logger.verbose("SgpPlay", "setStatus = " + jsonStatus);

                        // Called only after termId, invitation code and status are saved, so the
                        // callback can read them from the app object.
                        if (listener != null) {
                            listener.onSuccess(termId, authCode, googleId, facebookId);
                        }
                        break;
                    }

                    // Shows a dialog with retry and cancel buttons instead of failing at once.
                    case 0: {
                        String[] buttonCaptions = { context.getApplicationContext().getString(R.string.SGP_CAPTION_RERTY),
                            context.getApplicationContext().getResources().getString(android.R.string.cancel)};
                        String msg = context.getString(R.string.SGP_MSG_ERR_NETWORK);
                        DialogHelper.show(context, new DialogHelper.ButtonListener() {

                            @Override
                            public void onClick(int which) {

                                // Retry posts the same url and params back to this listener, so a
                                // second failure shows the dialog again; any other button reports
                                // onError(0).
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ServerRequest sr = new ServerRequest(context);
                                    sr.post(resultListener, url, params);
                                } else {
                                    if (listener != null) {
                                        listener.onError(0);
                                    }
                                }

                            }
                        }, msg, null, buttonCaptions);
                        break;
                    }

                    default: {
                        // Any other status, such as an HTTP error code, is passed to the callback
                        // unchanged.
                        if (listener != null) {
                            listener.onError(status);
                        }
                        break;
                    }
                }

            } catch (JSONException je) {
                // Missing or blank required fields reach this handler as JSONException and are
                // reported as 424; casts and number parsing failures fall to the 900 handler
                // below.
                context.getSettings().logError("SgpPlay", je.getMessage());
                if (listener != null) {
                    listener.onError(424);
                }
            } catch (Exception e) {
                context.getSettings().logError("SgpPlay", e.getMessage());
                if (listener != null) {
                    listener.onError(900);
                }
            }
        }
    };

    /**
     * プレイ処理の結果を返すインターフェース
     */
    public interface PlayCallback {
        /**
         * 処理が成功した時に呼び出される
         * @param termId ゲームID
         * @param authCode 認証コード
         * @param googleId GoogleアカウントID
         * @param facebook_id FacebookアカウントID
         */
        void onSuccess(String termId, String authCode, String googleId, String facebook_id);

        /**
         * 処理が失敗した時に呼び出される
         * @param error エラーコード
         */
        void onError(int error);
    }
}
