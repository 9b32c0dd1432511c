package com.pelnonex.service;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.pelnonex.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A request built by Intents reaches its handler through WHPService and is answered through its ResultReceiver. */
@RunWith(RobolectricTestRunner.class)
public class WHPServiceTest {

    private int answerCode = -1;
    private Bundle answer;

    @Test
    public void signInRequestIsAnsweredWithNoConnectionWhenNoServerListens() {
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answerCode = resultCode;
                answer = resultData;
            }
        };

        Robolectric.buildIntentService(WHPService.class,
                Intents.getSignInIntent(RuntimeEnvironment.getApplication(), receiver, "a@example.org", "secret"))
                .create().handleIntent();

        assertEquals(WHPService.STATUS_NOINTERNET, answerCode);
        assertEquals(WHPService.REQUEST_SIGN_IN, answer.getInt(WHPService.EXTRA_REQUEST_TYPE));
        // set by the handler's failed request, not by the service's offline shortcut
        assertEquals("no_internet", answer.getString("com.pelnonex.service.EXTRA_ERROR_CODE"));
    }
}
