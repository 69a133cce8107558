/*
 * Builds and shows AlertDialogs for the app through one private build method; the public overloads
 * only choose the labels (OK, OK/Cancel, Yes/No or the caller's array), the title, an optional
 * view and whether the back key may close the dialog. Labels map by position to the positive,
 * negative and neutral buttons, so the listener receives the framework's which value for the
 * first, second or third label. Labels past the third are ignored. Every dialog is already shown
 * when it is returned, so callers can keep it to dismiss later.
 */
package com.solrodex.sgp.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

/**
 * ダイアログ表示<br>
 * ボタンは先頭から BUTTON_POSITIVE(-1), BUTTON_NEGATIVE(-2), BUTTON_NEUTRAL(-3) として返す
 */
public class DialogHelper {

	/**
	 * ダイアログのボタン押下を受け取る
	 */
	public interface ButtonListener {
		void onClick(int which);
	}

	/**
	 * ダイアログを作成して表示する
	 * @param listener ボタン押下の通知先（null可）
	 * @param title タイトル（null可）
	 * @param message メッセージ（null可）
	 * @param buttons ボタンの表示名（null可）
	 * @param view 表示するビュー（null可）
	 * @param cancelable バックキーで閉じられるか
	 */
	private static AlertDialog build(Activity activity, final ButtonListener listener, String title,
			String message, String[] buttons, View view, boolean cancelable) {
		// One listener serves all three buttons; the which value tells them apart.
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With a null listener the buttons still close the dialog, but nothing is
				// reported.
				if (listener != null) listener.onClick(which);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (title != null) builder.setTitle(title);
		if (message != null) builder.setMessage(message);
		if (view != null) builder.setView(view);
		// Example: {"Retry", "Cancel"} gives Retry as -1 and Cancel as -2; a null or empty array
		// shows no buttons.
		if (buttons != null && buttons.length > 0) builder.setPositiveButton(buttons[0], onClick);
		if (buttons != null && buttons.length > 1) builder.setNegativeButton(buttons[1], onClick);
		if (buttons != null && buttons.length > 2) builder.setNeutralButton(buttons[2], onClick);
		// When false, the back key can't close the dialog, so it ends only through a button or the
		// caller's dismiss().
		builder.setCancelable(cancelable);
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	private static String[] ok(Activity activity) {
		// Labels come from the platform's string resources, so they follow the device language.
		return new String[] { activity.getString(android.R.string.ok) };
	}

	private static String[] okCancel(Activity activity) {
		return new String[] { activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel) };
	}

	private static String[] yesNo(Activity activity) {
		return new String[] { activity.getString(android.R.string.yes), activity.getString(android.R.string.no) };
	}

	/**
	 * OKボタンのみのメッセージ
	 */
	public static AlertDialog show(Activity activity, ButtonListener listener, String message) {
		// Not cancelable: the user has to press OK.
		return build(activity, listener, null, message, ok(activity), null, false);
	}

	/**
	 * ボタン名を指定したダイアログ
	 */
	public static AlertDialog show(Activity activity, ButtonListener listener, String message, String title, String[] buttons) {
		return build(activity, listener, title, message, buttons, null, false);
	}

	/**
	 * Same OK-only, non-cancelable dialog as show(activity, listener, message).
	 */
	public static AlertDialog showAlert(Activity activity, ButtonListener listener, String message) {
		return show(activity, listener, message);
	}

	/**
	 * Like showAlert but with a title.
	 */
	public static AlertDialog showAlertTitled(Activity activity, ButtonListener listener, String message, String title) {
		return build(activity, listener, title, message, ok(activity), null, false);
	}

	public static AlertDialog showDialog(Activity activity, ButtonListener listener, String message) {
		return show(activity, listener, message);
	}

	/**
	 * ビュー付きダイアログ
	 */
	public static AlertDialog showDialog(Activity activity, ButtonListener listener, String message, String title, String[] buttons, View view) {
		// The only overload that takes a view, and the only one with custom buttons that the back
		// key can close.
		return build(activity, listener, title, message, buttons, view, true);
	}

	/**
	 * 選択肢ダイアログ（再試行・キャンセルなど）
	 */
	public static AlertDialog showChoice(Activity activity, ButtonListener listener, String message, String title, String[] buttons) {
		// With {retry, cancel} the listener gets -1 for retry and -2 for cancel.
		return show(activity, listener, message, title, buttons);
	}

	public static AlertDialog showConfirmDialog(Activity activity, ButtonListener listener, String message, String title, String[] buttons) {
		return show(activity, listener, message, title, buttons);
	}

	/**
	 * OK・キャンセルの確認
	 */
	public static AlertDialog showConfirm(Activity activity, ButtonListener listener, String message) {
		return build(activity, listener, null, message, okCancel(activity), null, false);
	}

	public static AlertDialog showConfirm(Activity activity, ButtonListener listener, String message, String title) {
		return build(activity, listener, title, message, okCancel(activity), null, false);
	}

	public static AlertDialog showChoiceDialog(Activity activity, ButtonListener listener, String message) {
		return showConfirm(activity, listener, message);
	}

	/**
	 * はい・いいえの確認
	 */
	public static AlertDialog showYesNoDialog(Activity activity, ButtonListener listener, String message) {
		// Yes reports -1 and No reports -2, like OK and Cancel in showConfirm.
		return build(activity, listener, null, message, yesNo(activity), null, false);
	}

	/**
	 * OKで閉じるメッセージ
	 */
	public static AlertDialog showMessage(Activity activity, String message) {
		return showMessage(activity, message, null);
	}

	public static AlertDialog showMessage(Activity activity, String message, ButtonListener listener) {
		// Cancelable, unlike show; closing it with the back key doesn't call the listener, since
		// only the buttons do.
		return build(activity, listener, null, message, ok(activity), null, true);
	}

	/**
	 * ボタンの無いメッセージ（処理中の表示、呼び出し元が閉じる）
	 */
	public static AlertDialog showMessageDialog(Activity activity, String message, String title) {
		// No buttons and not cancelable, so only dismiss() on the returned dialog closes it.
		return build(activity, null, title, message, null, null, false);
	}

	public static void showToast(Activity activity, String message) {
		// No listener and no button; the toast disappears after the short duration.
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
