/*
 * Displays a web page under a title bar in a title-less activity. The "page" extra picks the fixed
 * privacy policy or terms of service address; otherwise the "url" and "title" extras are used as
 * given. Links open in the same WebView, and mailto links start a send intent addressed to the
 * link's recipient.
 */
package com.pelnonex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.analytics.Flurry;

public class WebPageActivity extends Activity {
	public final static int PRIVACY_POLICY = 1;
	public final static int TERMS_OF_SERVICE = 2;
	public final static String PAGE = "page";
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		// Must run before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Gives -1 when the extra is absent, which falls through to the url and title extras.
		int page = getIntent().getIntExtra(PAGE, -1);
		String title;
		String url;
		if(page == PRIVACY_POLICY) {
			url = "http://photoapp.example/docs/privacy_policy.html";
			title = Storage.instance.getString(R.string.privacy_policy_WebPage);
		}
		else if(page == TERMS_OF_SERVICE) {
			url = "http://photoapp.example/docs/terms_of_service.html";
			title = Storage.instance.getString(R.string.terms_of_service_WebPage);
		}
		else {
			url = getIntent().getStringExtra("url");
			title = getIntent().getStringExtra("title");
		}
		Log.d(this.getClass().getName(), url);
		setContentView(R.layout.web_page_lay);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setTypeface(Storage.instance.getTypefaceHelvetica());
		tvTitle.setText(title);
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WVClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}
	
	class WVClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("mailto")) {
				MailTo mt = MailTo.parse(url);
				Intent i = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type asks for apps that handle email messages.
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
				startActivity(i);
				view.reload();
			} else
				webView.loadUrl(url);
			return true;
		}
	}
	
	@Override
	protected void onStart() {
		Flurry.onStart(this);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		Flurry.onStop(this);
		super.onStop();
	}
}
