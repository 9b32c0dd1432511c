/*
 * Runs a sign-in Intent through WHPService, first with StubServer stopped and then with it
 * running, and checks the status code and error extra that the answer gets each time.
 */
package com.pelnonex.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pelnonex.Intents;
import com.pelnonex.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** A request built by Intents reaches its handler through WHPService and is answered through its ResultReceiver. */
@RunWith(RobolectricTestRunner.class)
public class WHPServiceTest {

    /**
     * Builds the sign-in intent with a TestApp.Answer as its receiver and runs it synchronously
     * through handleIntent. It then checks that the answer carries REQUEST_SIGN_IN as its request
     * type before returning it.
     */
    private TestApp.Answer signIn(String passw) {
        TestApp.Answer answer = new TestApp.Answer();
        Intent intent = Intents.getSignInIntent(RuntimeEnvironment.getApplication(), answer, "nobody@mail.example", passw);
        Robolectric.buildIntentService(WHPService.class, intent).create().handleIntent();
        assertEquals(WHPService.REQUEST_SIGN_IN, answer.data.getInt(WHPService.EXTRA_REQUEST_TYPE));
        return answer;
    }

    @Test
    public void noServerAnswersNoConnectionAndAWrongLoginTheServersError() {
        // The app is restarted first, and the finally block starts the server again even if an
        // assertion fails, so later tests find it running.
        TestApp.restart();
        StubServer.stop();
        try {
            TestApp.Answer offline = signIn("secret");
            assertEquals(WHPService.STATUS_NOINTERNET, offline.code);
            // set by the handler's failed request, not by the service's offline shortcut
            assertEquals("no_internet", offline.data.getString("com.pelnonex.service.EXTRA_ERROR_CODE"));
        } finally {
            StubServer.start();
        }
        assertEquals(WHPService.STATUS_ERROR, signIn("secret").code);
    }
}
