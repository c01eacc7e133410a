/*
 * Shows a web page in an in-app WebView with a title bar and back, forward and refresh buttons.
 * onCreate keeps the saved Bundle, then initView binds the views and initData installs the clients
 * and either restores the saved WebView state or loads the URL from the launching Intent, using a
 * POST when the action is "post". The chrome client keeps the navigation buttons and the refresh
 * spinner in step with load progress, while onSaveInstanceState, onStop and onDestroy save state,
 * stop loading and release the WebView.
 */
package com.lorvezo.vpn.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.activity.component.BaseActivity;
import com.lorvezo.vpn.utils.StringUtil;

public class WebBrowser extends BaseActivity {
	public Bundle savedInstanceState;
	public WebView webView;
	public ImageButton ib_web_refresh, ib_go_forword, ib_go_back;
	public ProgressBar pb_web_refresh;
	public TextView txtTitle;
	public String title = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Stored before initData runs, so initData can choose between restoring state and loading
		// from the Intent.
		this.savedInstanceState = savedInstanceState;
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	public void initView() {
		setContentView(R.layout.web_browser);

		// 初始化网页
		webView = findViewById(R.id.webView);

		// title
		txtTitle = findViewById(R.id.tv_title);

		pb_web_refresh = findViewById(R.id.pb_web_refresh);
		ib_web_refresh = findViewById(R.id.ib_web_refresh);
		ib_go_forword = findViewById(R.id.ib_go_forword);
		ib_go_back = findViewById(R.id.ib_go_back);

		// 允许使用cookie
		CookieManager.getInstance().setAcceptCookie(true);
	}

	public void initData() {

		// 链接在当前 webView 内打开
		wvc = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every navigated link in this same WebView rather than handing it to
				// another app.
				view.loadUrl(url);
				return true;
			}
		};

		// 跟踪加载进度
		wcc = new WebChromeClient() {
			// 加载进度变化时调用
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// 判断是否进行前进及后退
				ib_go_forword.setEnabled(webView.canGoForward());
				ib_go_back.setEnabled(webView.canGoBack());

				// 每完整的网页加载完后执行
				if (newProgress == 100) {

					// The page title is used only when the Intent gave no title, and the spinner
					// shown by refresh is swapped back for the refresh button.
					if (StringUtil.isEmpty(title)) {
						txtTitle.setText(view.getTitle());
					}
					ib_web_refresh.setVisibility(View.VISIBLE);
					pb_web_refresh.setVisibility(View.GONE);
					// 保持cookie同步
					CookieSyncManager.getInstance().sync();
				}
				super.onProgressChanged(view, newProgress);
			}
		};
		webView.setWebViewClient(wvc);
		webView.setWebChromeClient(wcc);

		// 设置webView支持javascript脚本
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		webView.setHorizontalScrollBarEnabled(true);

		// 读取保存的状态,或则加载 指定地址
		if (this.savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			Intent intent = this.getIntent();
			if (intent == null) {
				return;
			}

			title = intent.getStringExtra("title");
			Uri uri = intent.getData();
			String url = null;
			if (uri != null) {
				url = uri.toString();
			}

			String action = intent.getAction();
			if ("post".equalsIgnoreCase(action)) {
				String params = intent.getStringExtra("params");
				try {
					// The body is the params extra encoded as UTF-8; any exception is ignored,
					// leaving nothing loaded.
					webView.postUrl(url, params.getBytes("UTF-8"));
				} catch (Exception e) {
					// do nothing
				}
			} else if (url != null) {
				webView.loadUrl(url);
			}

			// Without a title extra the URL is shown instead; with one, the title bar also gets
			// the green background.
			if (StringUtil.isEmpty(title)) {
				txtTitle.setText(url);
			} else {
				txtTitle.setText(title);
				txtTitle.setBackgroundResource(R.color.primary_color_green);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 在Activity发生销毁及重启时，保存当前webview的状态
		webView.saveState(outState);
	}

	public void doClick(View view) {
		switch (view.getId()) {
		case R.id.ib_web_refresh:
			// 刷新网页
			ib_web_refresh.setVisibility(View.GONE);
			pb_web_refresh.setVisibility(View.VISIBLE);
			webView.reload();

			break;
		case R.id.ib_go_back:
			// 调用WebView的goBack()方法回退网页
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;

		case R.id.ib_go_forword:
			// 调用WebView的goForward()方法前进网页
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// 停止cookie同步及网页加载
		CookieSyncManager.getInstance().stopSync();
		webView.stopLoading();
	}

	public WebViewClient wvc = null;
	public WebChromeClient wcc = null;

	public void destroyWebView() {

		if (wvc != null) {
			// Both clients are detached before destroy, so they get no further callbacks.
			webView.setWebViewClient(null);
			wvc = null;
		}
		if (wcc != null) {
			webView.setWebChromeClient(null);
			wcc = null;
		}
		// 销毁webView
		webView.destroy();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyWebView();
	}

}
