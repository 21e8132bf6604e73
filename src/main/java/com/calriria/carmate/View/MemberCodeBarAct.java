/*
 * Shows the member card page to members and sends everyone else to the member edit screen.
 * InitView asks for the membership state. When returnflag is "1", the WebView is set up, loaded
 * with the member home address, and member info is fetched as reply state 1. That reply stores the
 * info and reveals the top-right button, whose menu reopens the edit screen, and returning from
 * the edit screen with request 0 repeats the state check.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.Tools;
import Tools.UserInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.MenuPop;
import com.calriria.carmate.R;

public class MemberCodeBarAct extends BaseAct {

	private String MemberInfo;
	private ProgressBar progressBar;
	private WebView webView;

	/**
	 * Loads every link inside this WebView instead of handing it to another app.
	 */
	WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	};
	WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is shown on each progress step and hidden at 100, so a later page load
			// brings it back.
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(newProgress);
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_membercodebar);
		// Stays hidden until the member info reply arrives, so the edit menu cannot open before
		// MemberInfo is set.
		findViewById(R.id.btn_TopRight).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.tv_Title)).setText("我的惠员卡");

		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.flash_progress);
		progressBar.setMax(100);
	}

	@Override
	protected void InitView() {
		SendSocketMessage(true, QueryString.getInstance().GetQueryString(this,
				QueryString.APIKey.getMemberState, ""), 0);
	}

	@Override
	protected void SocketResultAllContent(String res, int state) {

		if (state == 0) {
			if (Tools.getMarkString(res, "returnflag").equals("1")) {
				// Settings and clients are applied before loadUrl so the first page already runs
				// with JavaScript and zoom enabled.
				WebSettings webSettings = webView.getSettings();
				webSettings.setLoadWithOverviewMode(true);
				webSettings.setSupportZoom(true);
				webSettings.setUseWideViewPort(true);
				webSettings.setBuiltInZoomControls(true);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
				webView.setWebViewClient(webViewClient);
				webView.setWebChromeClient(webChromeClient);

				webView.loadUrl(QueryString.getInstance().GetQueryString(
						MemberCodeBarAct.this, QueryString.APIKey.MemberHome, ""));

				SendSocketMessage(true, QueryString.getInstance()
						.GetQueryString(this, QueryString.APIKey.getMemberInfo,
								new UserInfo(this).getUserId()), 1);
			} else {
				// If member info has not arrived yet, MemberInfo is still null and the edit screen
				// receives a null extra.
				showEdit();
			}
		} else if (state == 1) {
			findViewById(R.id.btn_TopRight).setVisibility(View.VISIBLE);
			MemberInfo = res;
		}

	}

	private void showEdit() {
		Intent intent = new Intent(MemberCodeBarAct.this, MemberEditAct.class);
		intent.putExtra("MemberInfo", MemberInfo);
		// Request code 0 makes ActivityRequest recheck membership when the edit screen closes.
		ShowActivity(intent, 0);
	}

	@Override
	public void topRightOnClock(View v) {
		showPopupAtDown(R.layout.pop_menu, findViewById(R.id.ll_TopBar), 0, 0);
		MenuPop Mp = new MenuPop(this);
		Mp.AddMenu("编辑信息", R.drawable.menu_logo_edit);
		Mp.CreateMenu(popupView, MenuOnClick);
	}

	@Override
	protected void TopMenuOnClick(int Index) {
		if (Index == 0) {
			showEdit();
		}
	}

	@Override
	protected void ActivityRequest(int requestCode, Intent data) {
		if (requestCode == 0) {
			SendSocketMessage(true, QueryString.getInstance().GetQueryString(this,
					QueryString.APIKey.getMemberState, ""), 0);
		}
	}
}
