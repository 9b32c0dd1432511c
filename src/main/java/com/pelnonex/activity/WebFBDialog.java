/*
 * Shows a web page in a title-less activity and watches every page that starts loading for the
 * invite-response address. When such a URL has no facebook.com in it, query parameters named like
 * to[0] or to[1] are collected and returned with RESULT_OK under the contacts extra, then the
 * activity finishes. The start URL and header text come from the "url" and "title" intent extras.
 */
package com.pelnonex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.analytics.Flurry;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class WebFBDialog extends Activity {
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which runs a few lines below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");
		Log.d(this.getClass().getName(), url);
		setContentView(R.layout.web_page_lay);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setTypeface(Storage.instance.getTypefaceHelvetica());
		tvTitle.setText(title);
		webView = (WebView) findViewById(R.id.webView);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(this.getClass().getName(), url);
				if(url.contains("http://photoapp.example/inviteresponce")) {
					// A facebook.com URL that merely contains the response address, for example
					// inside one of its parameters, is passed over, so only the redirect to the
					// response address itself is handled.
					if(url.contains("facebook.com"))
						return;
					List<NameValuePair> params = URLEncodedUtils.parse(URI.create(url), "UTF-8");
					ArrayList<String> contacts = new ArrayList<String>();
					// \x5B and \x5D are the square brackets, so names like to[0] or to[12] match,
					// while plain to or to[] do not.
					Pattern p = Pattern.compile("to\\x5B[0-9]+\\x5D");
					for(NameValuePair pair : params)
						if(p.matcher(pair.getName()).matches())
							contacts.add(pair.getValue());
					Intent result = new Intent();
					result.putExtra("com.pelnonex.service.EXTRA_CONTACTS", contacts);
					setResult(RESULT_OK, result);
					// Loading stops so the response page is not shown before the activity closes.
					view.stopLoading();
					WebFBDialog.this.finish();
				}
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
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
