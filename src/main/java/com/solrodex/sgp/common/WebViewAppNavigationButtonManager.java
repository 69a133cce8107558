/*
 * Navigation bar layout that routes its four buttons to an SgpWebView: back, load the app URL from
 * SgpSettings, reload, and open the activity's options menu. The buttons get their listener only
 * in setWebView, so that call has to come after the layout's children exist. The menu button casts
 * the context to Activity, so the bar must sit in an activity's layout.
 */
package com.solrodex.sgp.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpSettings;
import com.solrodex.sgp.web.SgpWebView;

/**
 * ナビゲーションバー(navigationbar_f_layout のルート)
 * navibutton_layout のボタン(戻る・トップ・再読込・メニュー)を WebView の操作につなぐ。
 */
public class WebViewAppNavigationButtonManager extends LinearLayout implements View.OnClickListener {

    private SgpWebView webView = null;

    public WebViewAppNavigationButtonManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * WebViewとボタンを結び付けます。
     * @param webView ボタンの操作対象
     */
    public void setWebView(SgpWebView webView) {
        this.webView = webView;
        int[] ids = { R.id.navi_btn_back, R.id.navi_btn_top, R.id.navi_btn_reload, R.id.navi_btn_menu };
        for (int id : ids) {
            View button = findViewById(id);
            // A layout without one of these buttons is accepted; that button simply gets no
            // listener.
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Guards against setWebView(null) and disabled buttons, which then do nothing.
        if (webView == null || !v.isEnabled()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.navi_btn_back) {
            webView.goBack();
        } else if (id == R.id.navi_btn_top) {
            webView.loadAppUrl(SgpSettings.getInstance(getContext()).getAppUrl());
        } else if (id == R.id.navi_btn_reload) {
            webView.reload();
        } else if (id == R.id.navi_btn_menu) {
            ((Activity) getContext()).openOptionsMenu();
        }
    }
}
