/*
 * Shows a web page full screen. The title and the URL come from the intent extras "title" and
 * "web_url". The back button on the title bar closes the screen, and the hardware back key steps
 * back through the page history before it leaves.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norrerix.child_watch.R;

/**
 * 网页界面：标题栏显示 "title"，下面的 WebView 打开 "web_url"。
 */
public class Web_Activity extends BaseActivity {

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		((TextView) findViewById(R.id.tv_title_web)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.ib_doBack_web).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.wv_content_web);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this page instead of an outside browser.
		webView.setWebViewClient(new WebViewClient());
		// A missing "web_url" leaves the page blank instead of failing.
		String url = getIntent().getStringExtra("web_url");
		if (url != null)
			webView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the page's own history first.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			// Returning true consumes the key, so the activity stays open while the page still has
			// history to go back to.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
