package com.pelnonex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnonex.Intents;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.service.data.SocialType;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Social sign-in (EXTRA_AUTH_PROVIDER 1 Twitter, 2 Facebook, 3 VK). The provider's sign-in page opens
 * in a WebView and the token is read from the URL it redirects to: Facebook and VK put it in the
 * fragment (VK adds user_id), Twitter gives a verifier that is exchanged for the token and secret. A
 * token passed in EXTRA_TOKEN (and EXTRA_TOKEN_SECRET) skips the page. The token then goes to the
 * server: auth/link/ with EXTRA_CONNECT, else auth/; with EXTRA_FOR_INVITE it is only kept for
 * invites. RESULT_OK returns EXTRA_TOKEN, EXTRA_TOKEN_SECRET, EXTRA_AUTH_PROVIDER, EXTRA_CONNECT (and
 * EXTRA_UID for VK); RESULT_CANCELED returns the provider and the server's EXTRA_ERROR_CODE (the int 5
 * for no connection) or an "error" text.
 * <p>
 * The static methods keep tokens per SocialType in the app's "WHP" preferences.
 */
public class WebAuthActivity extends Activity {

	private static final String TAG = "whp.WebAuthActivity";
	private static final String PREFERENCES = "WHP";

	private static final String FB_APP_ID = "YOUR_FB_APP_ID";
	private static final String FB_REDIRECT = "https://www.facebook.com/connect/login_success.html";
	private static final String FB_AUTH_URL = "https://m.facebook.com/dialog/oauth?display=touch&response_type=token"
			+ "&scope=email,publish_actions&client_id=" + FB_APP_ID + "&redirect_uri=" + FB_REDIRECT;
	private static final String VK_APP_ID = "YOUR_VK_APP_ID";
	private static final String VK_REDIRECT = "https://oauth.vk.com/blank.html";
	private static final String VK_AUTH_URL = "https://oauth.vk.com/authorize?display=mobile&response_type=token"
			+ "&scope=friends,wall,offline&client_id=" + VK_APP_ID + "&redirect_uri=" + VK_REDIRECT;
	private static final String TW_CONSUMER_KEY = "YOUR_TW_CONSUMER_KEY";
	private static final String TW_CONSUMER_SECRET = "YOUR_TW_CONSUMER_SECRET";
	private static final String TW_CALLBACK = "http://photoapp.example/twitter_callback";

	private int provider;
	private SocialType socialType;
	private boolean connect;
	private boolean forInvite;
	/**
	 * Set on the first matching page so the result is handled only once, whatever pages start
	 * afterwards.
	 */
	private boolean redirected = false;
	private WebView webView;
	private OAuthService twService;
	private Token twRequestToken;
	private DetachableResultsReceiver receiver;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 when absent.
		provider = getIntent().getIntExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", -1);
		socialType = SocialType.valueOfByAuthProvider(provider);
		connect = getIntent().getBooleanExtra("com.pelnonex.service.EXTRA_CONNECT", false);
		forInvite = getIntent().getBooleanExtra("com.pelnonex.service.EXTRA_FOR_INVITE", false);

		webView = new WebView(this);
		// The WebView is the content even when a passed token skips the page.
		setContentView(webView);

		String token = getIntent().getStringExtra("com.pelnonex.service.EXTRA_TOKEN");
		if (token != null) {
			String secret = getIntent().getStringExtra("com.pelnonex.service.EXTRA_TOKEN_SECRET");
			// A missing secret becomes "", so saved and returned secrets are never null.
			onGotToken(new Token(token, secret == null ? "" : secret));
			return;
		}

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "page: " + url);
				// Matched by prefix when loading starts, so the redirect page itself is stopped
				// and never loads.
				if (!redirected && (url.startsWith(FB_REDIRECT) || url.startsWith(VK_REDIRECT) || url.startsWith(TW_CALLBACK))) {
					redirected = true;
					view.stopLoading();
					onRedirect(Uri.parse(url));
				}
			}
		});
		if (socialType == SocialType.TWITTER) {
			startTwitterSignIn();
		} else if (socialType == SocialType.FACEBOOK) {
			webView.loadUrl(FB_AUTH_URL);
		} else {
			webView.loadUrl(VK_AUTH_URL);
		}
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			// Detaches the listener so a late server answer does not reach a destroyed activity.
			receiver.setListener(null);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back still returns the provider, connect and the caller's receiver.
		setResult(RESULT_CANCELED, getBaseResult());
		super.onBackPressed();
	}

	/**
	 * Twitter signs in by OAuth 1.0a: a request token first (off the main thread), then its page.
	 */
	private void startTwitterSignIn() {
		twService = new ServiceBuilder().provider(TwitterApi.Authenticate.class)
				.apiKey(TW_CONSUMER_KEY).apiSecret(TW_CONSUMER_SECRET).callback(TW_CALLBACK).build();
		// Both OAuth calls go to the network, so they run off the main thread; the request token
		// is kept for the exchange in onRedirect.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					twRequestToken = twService.getRequestToken();
					final String url = twService.getAuthorizationUrl(twRequestToken);
					// The WebView is used only on the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(url);
						}
					});
				} catch (OAuthException e) {
					Log.w(TAG, "twitter request token", e);
					cancelOnUiThread(e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Facebook and VK answer in the fragment (#access_token=…), Twitter in the query
	 * (?oauth_verifier=…); a refusal carries "error" (or Twitter's "denied").
	 */
	private void onRedirect(Uri uri) {
		// The fragment is parsed as a query string: "#access_token=abc&user_id=7" reads as
		// "?access_token=abc&user_id=7".
		Uri fragment = Uri.parse("?" + (uri.getFragment() == null ? "" : uri.getFragment()));
		// An error may come in the query or in the fragment.
		String error = uri.getQueryParameter("error") != null ? uri.getQueryParameter("error") : fragment.getQueryParameter("error");
		if (error != null || uri.getQueryParameter("denied") != null) {
			cancel(error != null ? error : "denied");
		} else if (socialType == SocialType.TWITTER) {
			final String verifier = uri.getQueryParameter("oauth_verifier");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final Token token = twService.getAccessToken(twRequestToken, new Verifier(verifier));
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onGotToken(token);
							}
						});
					} catch (OAuthException e) {
						Log.w(TAG, "twitter access token", e);
						cancelOnUiThread(e.getMessage());
					}
				}
			}).start();
		} else {
			String accessToken = fragment.getQueryParameter("access_token");
			String userId = fragment.getQueryParameter("user_id");
			if (accessToken == null) {
				cancel("no access_token");
			} else {
				// For VK the secret slot carries the VK user id, as LoginHandler and LinkHandler read it.
				onGotToken(new Token(accessToken, userId == null ? "" : userId));
			}
		}
	}

	private void onGotToken(final Token token) {
		// Invite tokens never reach the server; the uid is -1 unless the secret slot holds a
		// number, as only VK's does.
		if (forInvite) {
			saveInviteToken(this, token, socialType);
			saveInviteUid(this, getUid(token), socialType);
			finishOk(token);
			return;
		}
		String type;
		if (socialType == SocialType.FACEBOOK) {
			type = "com.pelnonex.service.FB";
		} else if (socialType == SocialType.TWITTER) {
			type = "com.pelnonex.service.TW";
		} else {
			type = "com.pelnonex.service.VK";
		}
		// A new receiver per token; its listener holds this token for saving on success.
		receiver = new DetachableResultsReceiver(new Handler());
		receiver.setListener(new DetachableResultsReceiver.OnReceiveResultListener() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				onServerResult(resultCode, resultData, token);
			}
		});
		if (connect) {
			// The secret slot carries Twitter's secret, VK's user id, or "" for Facebook.
			startService(Intents.getLinkIntent(this, receiver, type, token.getToken(), token.getSecret()));
		} else {
			startService(Intents.getLoginIntent(this, receiver, type, token.getToken(), token.getSecret()));
		}
	}

	/**
	 * 3 is success, 2 an error with the server's code, 5 no connection; other codes (running) wait.
	 */
	private void onServerResult(int resultCode, Bundle resultData, Token token) {
		if (resultCode == 3) {
			// Kept only after the server accepts it; with connect, also as the share token.
			saveToken(this, token, socialType);
			if (connect) {
				saveShareToken(this, token, socialType);
			}
			finishOk(token);
		} else if (resultCode == 2 || resultCode == 5) {
			Intent result = getBaseResult();
			if (resultData != null) {
				result.putExtra("com.pelnonex.service.EXTRA_ERROR_TEXT", resultData.getString("com.pelnonex.service.EXTRA_ERROR_TEXT"));
				result.putExtra("com.pelnonex.service.EXTRA_ERROR_INFO", resultData.getString("com.pelnonex.service.EXTRA_ERROR_INFO"));
				result.putExtra("com.pelnonex.service.EXTRA_ERROR_CODE", resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE"));
			}
			if (resultCode == 5) {
				// With no connection the code key then holds the int 5 instead of the server's
				// string.
				result.putExtra("com.pelnonex.service.EXTRA_ERROR_CODE", 5);
			}
			setResult(RESULT_CANCELED, result);
			finish();
		}
	}

	private Intent getBaseResult() {
		Intent result = new Intent();
		result.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", provider);
		result.putExtra("com.pelnonex.service.EXTRA_CONNECT", connect);
		// the caller's receiver goes back with the result, which onActivityResult forwards to it
		result.putExtra("com.pelnonex.service.RECEIVER", (Parcelable) getIntent().getParcelableExtra("com.pelnonex.service.RECEIVER"));
		return result;
	}

	private void finishOk(Token token) {
		Intent result = getBaseResult();
		result.putExtra("com.pelnonex.service.EXTRA_TOKEN", token.getToken());
		result.putExtra("com.pelnonex.service.EXTRA_TOKEN_SECRET", token.getSecret());
		if (socialType == SocialType.VKONTAKTE) {
			result.putExtra("com.pelnonex.service.EXTRA_UID", getUid(token));
		}
		setResult(RESULT_OK, result);
		finish();
	}

	private void cancel(String error) {
		Log.w(TAG, "sign-in failed: " + error);
		Intent result = getBaseResult();
		result.putExtra("error", error);
		setResult(RESULT_CANCELED, result);
		finish();
	}

	private void cancelOnUiThread(final String error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancel(error);
			}
		});
	}

	/**
	 * The VK user id from the token's secret slot, or -1 when it holds none.
	 */
	private static long getUid(Token token) {
		try {
			// "7" gives 7; an empty or non-numeric secret throws and gives -1.
			return Long.parseLong(token.getSecret());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static void saveToken(Context context, Token token, SocialType type) {
		save(context, "token_", token, type);
	}

	public static Token restoreToken(Context context, SocialType type) {
		return restore(context, "token_", type);
	}

	public static void saveShareToken(Context context, Token token, SocialType type) {
		save(context, "share_token_", token, type);
	}

	public static void saveInviteToken(Context context, Token token, SocialType type) {
		save(context, "invite_token_", token, type);
	}

	public static Token restoreInviteToken(Context context, SocialType type) {
		return restore(context, "invite_token_", type);
	}

	public static void saveInviteUid(Context context, long uid, SocialType type) {
		// Kept apart from the token so it needs no parsing when restored.
		getPreferences(context).edit().putLong("invite_uid_" + type.stringValue(), uid).apply();
	}

	/**
	 * -1 when none is kept.
	 */
	public static long restoreInviteUid(Context context, SocialType type) {
		return getPreferences(context).getLong("invite_uid_" + type.stringValue(), -1L);
	}

	/**
	 * A null token removes the kept one.
	 */
	private static void save(Context context, String prefix, Token token, SocialType type) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (token == null) {
			// Token and secret are removed together, so restore never finds a secret without its
			// token.
			editor.remove(prefix + type.stringValue()).remove(prefix + "secret_" + type.stringValue());
		} else {
			editor.putString(prefix + type.stringValue(), token.getToken())
					.putString(prefix + "secret_" + type.stringValue(), token.getSecret());
		}
		// apply writes in the background; the in-memory preferences change at once.
		editor.apply();
	}

	/**
	 * Null when none is kept.
	 */
	private static Token restore(Context context, String prefix, SocialType type) {
		SharedPreferences preferences = getPreferences(context);
		String token = preferences.getString(prefix + type.stringValue(), null);
		if (token == null) {
			return null;
		}
		// A missing secret reads as "".
		return new Token(token, preferences.getString(prefix + "secret_" + type.stringValue(), ""));
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
