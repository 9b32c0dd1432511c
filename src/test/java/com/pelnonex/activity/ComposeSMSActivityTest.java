/*
 * Drives ComposeSMSActivity under Robolectric. setup() brings it to resumed, the test types a
 * number and a body into its two fields and clicks send, and the activity's shadow then shows what
 * it passed to setResult.
 */
package com.pelnonex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pelnonex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** InviteActivity's SMS invite: the compose screen returns the typed text and number. */
@RunWith(RobolectricTestRunner.class)
public class ComposeSMSActivityTest {

    @Test
    public void sendReturnsTextAndPhone() {
        ComposeSMSActivity activity = Robolectric.buildActivity(ComposeSMSActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etPhone)).setText("+15550100");
        ((EditText) activity.findViewById(R.id.etSmsBody)).setText("Join me");
        // performClick runs the send listener at once, so the finish and the result can be checked
        // straight after.
        activity.findViewById(R.id.bSend).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Join me", result.getStringExtra("com.pelnonex.service.EXTRA_TEXT"));
        // Both strings come back under the service's extra keys, the same keys the calling screen
        // reads.
        assertEquals("+15550100", result.getStringExtra("com.pelnonex.service.EXTRA_PHONE"));
    }
}
