/*
 * Hosts the web page passed in as "url" and bridges it to native screens. InitView configures the
 * WebView, exposes JsToJava to the page as "app" and loads the URL, which also becomes the home
 * page. The WebViewClient intercepts every navigation: custom schemes show a dialog, open the
 * payment screen or open a screen in the app's View package, and other URLs load in place.
 * onPageFinished records currUrl for detail pages, which decides whether the top menu offers
 * sharing and collecting; showGallery stores a callback that PhotographResult later fills with the
 * chosen photo.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.MessageBox;
import Tools.UserInfo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.MenuPop;
import com.calriria.carmate.R;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class WebAct extends BaseAct {
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * The starting URL, reloaded by the first menu entry.
	 */
	private String homeUrl;
	/**
	 * Template set by the page through showGallery; PhotographResult needs it set before a photo
	 * comes back.
	 */
	private String CallbackString;

	/**
	 * Empty unless the current page is a discovery, tour detail or activity detail page; it never
	 * holds null.
	 */
	private String currUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_web);
		((TextView) findViewById(R.id.tv_Title)).setText("车友惠");

		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.flash_progress);
		progressBar.setMax(100);
	}

	@Override
	protected void InitView() {
		super.InitView();

		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUserAgentString("YN122");

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		webView.addJavascriptInterface(new JsToJava(), "app");
		// Removing "amp;" undoes HTML-escaped ampersands, so "a=1&amp;b=2" becomes "a=1&b=2".
		webView.loadUrl(getIntent().getStringExtra("url").replace("amp;", ""));
		homeUrl = getIntent().getStringExtra("url").replace("amp;", "");
	}

	@Override
	protected void CloseView() {
		// Back walks the page history first; the screen closes only when there is nothing left to
		// go back to.
		if (webView.canGoBack()) {
			webView.goBack();
		} else
			super.CloseView();
	}

	@Override
	public void topRightOnClock(View v) {
		showPopupAtDown(R.layout.pop_menu, findViewById(R.id.ll_TopBar), 0, 0);
		MenuPop Mp = new MenuPop(this);
		Mp.AddMenu("首页", R.drawable.menu_logo_home);
		// On a detail page the collect item is added after home, so index 1 in TopMenuOnClick
		// exists only in that case.
		if (!currUrl.equals("")) {
			Mp.Share = true;
			// The signed-in user's id in the userId parameter is swapped for a fixed value so the
			// shared link does not carry it.
			Mp.shareUrl = currUrl.replace(
					"userId=" + new UserInfo(this).getUserId(), "userId=WEIBO_ACCOUNT");
			Mp.shareString = webView.getTitle().toString();
			Mp.AddMenu("收藏", R.drawable.menu_logo_collect);
			Mp.SystemMenu = 2;
		} else {
			Mp.SystemMenu = 1;
		}
		Mp.CreateMenu(popupView, MenuOnClick);
	}

	@Override
	protected void TopMenuOnClick(int Index) {
		super.TopMenuOnClick(Index);
		switch (Index) {
		case 0:
			webView.loadUrl(homeUrl);
			break;
		case 1:
			// currUrl is sent Base64-encoded as the collect key; the reply arrives as state 0 in
			// SocketResultAllContent.
			SendSocketMessage(
					true,
					QueryString.getInstance().GetQueryString(
							this,
							QueryString.APIKey.addCollect,
							Base64.encodeToString(currUrl.getBytes(),
									Base64.DEFAULT)), 0);
			break;

		default:
			break;
		}
	}

	WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is shown on every update and hidden at 100, so each new load shows it again.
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
	protected void PhotographResult(byte[] PhotoByte) {
		// Every "%s" in the callback template is replaced by the photo, Base64-encoded and then
		// URL-encoded, and the result is loaded as a URL.
		webView.loadUrl(CallbackString.replace("%s",
				URLEncoder.encode(Base64.encodeToString(PhotoByte,
						Base64.DEFAULT))));
	}
	
	@Override
	protected void SocketResultAllContent(String res, int state) {
		if (state==0){
			ShowToast("收藏成功");
		}
	}
	
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.indexOf("submit://") > -1) {
				MessageBox.Show(WebAct.this, "本地惠投稿", "如需进行本地惠资源投放，请拨打热线电话400-000-0000洽谈。", "确定");
			} else if (url.indexOf("pay://") > -1) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(WebAct.this, PayOrderAct.class);
				// orderinfo is Base64-decoded and then URL-decoded; ordername is only URL-decoded.
				byte[] orderinfo = Base64.decode(uri.getQueryParameter("orderinfo"), Base64.DEFAULT);
				intent.putExtra("OrderInfo",URLDecoder.decode(new String(orderinfo)));
				intent.putExtra("OrderName", URLDecoder.decode(uri.getQueryParameter("ordername")));
				ShowActivity(intent);
			} else if (url.indexOf("openview://") > -1) {
				String ViewPach = url.replaceAll("openview://", "");
				// A page opens only the app's screens in its View package.
				if (!ViewPach.startsWith(getPackageName() + ".View.")) return true;
				Intent intent = new Intent();
				intent.setClassName(WebAct.this, ViewPach);
				ShowActivity(intent);
			} else {
				view.loadUrl(url);
			}
			// Returning true for every URL keeps the WebView from navigating on its own; plain
			// URLs are loaded explicitly above.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			String title = webView.getTitle();
			// Titles over 10 characters keep their first 9 plus "...", so a 15-character title
			// shows as 12 characters; a title of exactly 10 is left whole.
			if (title!=null&&title.length()>10)
				title = title.substring(0, 9)+"...";
			((TextView) findViewById(R.id.tv_Title)).setText(title);

			// Only these fragments mark a page that can be shared or collected; any other page
			// clears currUrl.
			if (url.indexOf("#discovery/")>-1
					|| url.indexOf("#tour/detail/")>-1
					|| url.indexOf("#activity/detail/")>-1){
				
				currUrl = url;
			}
			else
				currUrl = "";
		}
	};

	private class JsToJava {
		@JavascriptInterface
		public String setUrl(String url) {
			// Always returns "true" and ignores url.
			return "true";
		}

		@JavascriptInterface
		public void showGallery(String CallbackString) {
			// Stored before the dialog opens so it is ready when a photo result arrives in
			// PhotographResult; 301 is the request code for the camera or album choice.
			WebAct.this.CallbackString = CallbackString;
			createDialog("照片", new String[] { "拍照", "从相册选择" }, 301);
		}
	}
}
