/*
 * Nearby tab screen built around one WebView that is set up lazily: onCreate prepares only the
 * title, the progress bar and the chrome client, and SetInit configures and loads the page on its
 * first call. Load progress drives the progress bar, JavaScript alerts also appear as toasts, and
 * in-page navigation is blocked. Pages open new screens only by calling app.setUrl from script,
 * which passes the URL to WebAct through the parent MainAct. receiveUpLoad completes a pending
 * file-chooser callback held in mUploadMessage.
 */
package com.calriria.carmate.Main;

import NetWork.QueryString;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.MenuPop;
import com.calriria.carmate.R;
import com.calriria.carmate.View.WebAct;

/**
 * 周边
 * 
 */
public class TabView2Act extends BaseAct {
	private ProgressBar progressBar;
	private WebView webView;
	private WebChromeClientImpl Wcci;
	public ValueCallback<Uri> mUploadMessage;
	private static TabView2Act instance = null;
	/**
	 * Guards SetInit so the WebView is configured and loaded only once; onCreate resets it to
	 * false.
	 */
	boolean isLoadView = false;

	public static TabView2Act getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tabview2);
		instance = this;
		isLoadView = false;
		((TextView) findViewById(R.id.tv_Title)).setText("本地惠");
		progressBar = (ProgressBar) findViewById(R.id.flash_progress);
		progressBar.setMax(100);
		Wcci = new WebChromeClientImpl(this);
		findViewById(R.id.btn_TopLeft).setVisibility(View.INVISIBLE);
		findViewById(R.id.btn_TopRight).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void GestureInit() {

	}

	/**
	 * webView is assigned only here, so SetInit has to run before topLeftOnClock or the menu
	 * reload use it.
	 */
	public void SetInit() {
		if (!isLoadView) {
			isLoadView = true;
			webView = (WebView) findViewById(R.id.webView);			
			WebSettings webSettings = webView.getSettings();
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setSupportZoom(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			// The fixed user-agent string identifies this app to the server.
			webSettings.setUserAgentString("YN122");// 访问者标识
			// Exposes JsToJava to page scripts under the name "app".
			webView.addJavascriptInterface(new JsToJava(),"app");
			webView.loadUrl("http://ip.carmate.example:8092/?1=1"
					+ QueryString.getInstance().GetDefaultString(this));
			webView.setWebChromeClient(Wcci);
			webView.setWebViewClient(wvc);
		}
	}

	// 处理效验后上传
	public void receiveUpLoad(int resultCode, Intent data) {
		// Does nothing when no callback is pending. A null intent or a non-OK result delivers null
		// to the page, and the field is cleared so the callback fires only once.
		if (mUploadMessage != null) {
			Uri result = data == null || resultCode != RESULT_OK ? null : data
					.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	private class WebChromeClientImpl extends WebChromeClient {
		private BaseAct activity = null;

		public WebChromeClientImpl(BaseAct activity) {
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is made visible on every progress step and hidden once progress reaches 100.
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

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Returning false leaves the WebView's default alert handling in place after the
			// toast.
			ShowToast(message);
			return false;
		}
	}

	private WebViewClient wvc = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for every URL means tapped links never navigate this WebView; new
			// screens come only through JsToJava.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
	};

	@SuppressLint("JavascriptInterface")
	private class JsToJava {
		@JavascriptInterface
		public String setUrl(String url) {
			Intent intent = new Intent(TabView2Act.this, WebAct.class);
			intent.putExtra("url", url);
			((MainAct) getParent()).ShowActivity(intent);
			// Returns the string "false" to the calling script once the screen has been opened.
			return "false";
		}
	}

	// 返回上页
	public void topLeftOnClock(View v) {
		// Goes back only when the WebView has history; otherwise the tap does nothing.
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	// 回首页不再显示刷新
	public void topRightOnClock(View v) {
		showPopupAtDown(R.layout.pop_menu, findViewById(R.id.ll_TopBar), 0, 0);
		MenuPop Mp = new MenuPop(this);
		// A single item at index 0, which TopMenuOnClick handles by reloading the start page.
		Mp.AddMenu("首页", R.drawable.menu_logo_home);
		Mp.SystemMenu = 1;
		Mp.CreateMenu(popupView, MenuOnClick);
	}

	protected void TopMenuOnClick(int Index) {// 按菜单栏
		super.TopMenuOnClick(Index);
		switch (Index) { 
		case 0: // 刷新
			// Reloads the same start URL that SetInit loads.
			webView.loadUrl("http://ip.carmate.example:8092/?1=1"
					+ QueryString.getInstance().GetDefaultString(this));
			break;
		}
	}
}
