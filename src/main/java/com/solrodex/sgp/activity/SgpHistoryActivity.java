/*
 * Shows the saved user's purchase history in a list. requestHistory posts appId, authCode, key and
 * marketType to the PF base URL plus "get". ServerRequest delivers the reply to showHistory on the
 * main thread, which builds one text row per entry, or hands non-200 and failed replies to
 * showError. The views must be assigned before requestHistory runs, because the reply writes to
 * them.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.ServerRequest;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入履歴画面<br>
 * PFサーバーの get（key "history"）で保存中のユーザーの購入履歴を取得し、1件1行で表示する。
 * SgpUtility.startHistory から request code 5 で起動される。閉じるボタンは結果 0 で戻り、ゲーム画面が
 * 再読込する（onActivityResult case 5）。バックキーは handleBack の RESULT_OK（再読込なし）。
 */
public class SgpHistoryActivity extends SgpBaseActivity {

	/**
	 * 履歴の一覧
	 */
	private ListView listView = null;

	/**
	 * 履歴が無い場合の表示
	 */
	private TextView emptyView = null;

	/**
	 * 購入履歴を問い合わせる
	 */
	private void requestHistory() {
		// Plain concatenation, so PF_BASE_URL must end with the path separator.
		String url = settings.getPfBaseUrl() + "get";
		try {
			JSONObject json = new JSONObject();
			json.put("appId", settings.getAppId());
			json.put("authCode", app.getAuthCode());
			json.put("key", "history");
			json.put("marketType", settings.getMarketType());

			new ServerRequest(self).post(new ServerRequest.PostFinishedListener() {
				@Override
				public void onPostFinished(JSONObject result) {
					// The answer may arrive after the screen has been closed.
					if (!isFinishing()) showHistory(result);
				}
			}, url, json);
		} catch (JSONException e) {
			Logger.error(logTag, e.getMessage());
			showError(-1);
		}
	}

	/**
	 * 応答の "entry" を1件1行の文字列にして表示する
	 * @param result 応答（"status" 付き）、通信できない場合は null
	 */
	private void showHistory(JSONObject result) {
		// A null result, meaning no connection, and a missing "status" both become 0, which
		// showError reports as a network error.
		int status = (result == null) ? 0 : result.optInt("status", 0);
		if (status != 200) {
			showError(status);
			return;
		}

		List<String> rows = new ArrayList<String>();
		JSONArray entry = result.optJSONArray("entry");
		// A missing or non-array "entry" leaves rows empty, and non-object items are skipped.
		// Missing fields in an item appear as empty strings.
		if (entry != null) {
			for (int i = 0; i < entry.length(); i++) {
				JSONObject item = entry.optJSONObject(i);
				if (item == null) continue;
				// 例: "2024-05-01 12:00  coin100  120"
				rows.add(item.optString("date") + "  " + item.optString("productId")
					+ "  " + item.optString("price"));
			}
		}
		Logger.info(logTag, "history rows = " + rows.size());

		listView.setAdapter(new ArrayAdapter<String>(self, android.R.layout.simple_list_item_1, rows));
		// Exactly one of the list or the empty-state text is visible after a successful reply.
		listView.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * エラーメッセージを表示する（画面は閉じるボタンで閉じる）
	 * @param status HTTPステータス、通信できない場合は 0
	 */
	private void showError(int status) {
		String message;
		if (status == 0) {
			// For example, 0 shows CODE:SGPHA000. A 404 reply shows CODE:SGPHA404, and the local
			// failure -1 shows CODE:SGPHA500.
			message = self.getString(R.string.SGP_MSG_ERR_NETWORK) + "\nCODE:SGPHA000";
		} else {
			// Negative codes (local failures) are shown as 500, as the shop screen does.
			if (status < 0) status = 500;
			message = self.getString(R.string.SGP_MSG_ERR_OTHER) + String.format(Locale.US, "\nCODE:SGPHA%03d", status);
		}
		DialogHelper.showMessage(self, message);
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// As the account screen: the base class's createActivity with the SGP title bar.
		super.createActivity(savedInstanceState, false);
		// createActivity runs first so the window is prepared before this layout is set and the
		// title bar is attached.
		setContentView(R.layout.sgp_history_activity_layout);
		setupTitleBar();

		listView = (ListView)findViewById(R.id.sgpHistoryListView);
		emptyView = (TextView)findViewById(R.id.sgpHistoryEmpty);

		Button close = (Button)findViewById(R.id.sgpHistoryButtonClose);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not RESULT_OK: the game screen takes a negative result as "nothing to do".
				finishWithResult(0, null);
			}
		});

		// Runs last, after listView and emptyView exist, because the reply writes to both.
		requestHistory();
	}
}
