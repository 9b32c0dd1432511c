/*
 * Follows a Facebook sign-in through WebAuthActivity with no network. The activity's WebView is
 * taken as the first child of the content frame. The redirect is played by calling its
 * WebViewClient directly, and the login request the activity starts is answered by hand through
 * the ResultReceiver it carries.
 */
package com.pelnonex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnonex.service.data.SocialType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Social sign-in: the token the sign-in page redirects with goes to the server's auth/ and back. */
@RunWith(RobolectricTestRunner.class)
public class WebAuthActivityTest {

    @Test
    public void facebookTokenFromRedirectIsSentToServerAndReturned() {
        // With provider extra 2 the activity is expected to load Facebook's OAuth dialog, as the
        // assertion below checks.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WebAuthActivity.class)
                .putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2);
        WebAuthActivity activity = Robolectric.buildActivity(WebAuthActivity.class, start).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://m.facebook.com/dialog/oauth"));

        // This is the call a WebView makes when the page redirects; the token travels in the URL
        // fragment after access_token=.
        shadowOf(webView).getWebViewClient().onPageStarted(webView,
                "https://www.facebook.com/connect/login_success.html#access_token=FB-TOKEN&expires_in=5183999", null);

        // Only the started intent is checked here; the service it names is not run.
        Intent login = shadowOf(activity).getNextStartedService();
        assertEquals(1, login.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1));
        assertEquals("FB-TOKEN", login.getStringExtra("com.pelnonex.service.EXTRA_TOKEN"));

        ResultReceiver receiver = login.getParcelableExtra("com.pelnonex.service.RECEIVER");
        // Code 3 is the same code TestApp.run treats as success; idle() then delivers whatever the
        // answer posted to the main looper.
        receiver.send(3, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("FB-TOKEN", shadowOf(activity).getResultIntent().getStringExtra("com.pelnonex.service.EXTRA_TOKEN"));
        // restoreToken reads the token back for FACEBOOK, so the activity must have stored it as
        // well as returned it.
        assertEquals("FB-TOKEN", WebAuthActivity.restoreToken(activity, SocialType.FACEBOOK).getToken());
    }
}
