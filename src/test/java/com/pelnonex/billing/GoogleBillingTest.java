/*
 * Builds a billing object from BillingFactory on a plain Activity and queues two purchases. The
 * listener records every result and starts the purchases/buy/ request only on success. With
 * IabHelper answering unpaid, both purchases must fail and no service may start. tearDown sets
 * IabHelper's answer back to unpaid after each test.
 */
package com.pelnonex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pelnonex.Intents;
import com.pelnonex.Storage;
import com.pelnonex.billing.util.IabHelper;
import com.pelnonex.billing.util.IabResult;
import com.pelnonex.service.DetachableResultsReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Buying through BillingFactory's billing, with a listener that does what the buying screens do
 * (PublishActivity.buyProcessing, TribunalPurchaseActivity): on success send purchases/buy/ (108).
 * The paid path runs through the real screens in jobs.SettingsPurchaseJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {

    private Activity activity;
    private Billing billing;
    /**
     * Results are kept in callback order, so index 0 belongs to the first purchase.
     */
    private final List<IabResult> results = new ArrayList<IabResult>();

    private final OnPurchaseListener screen = new OnPurchaseListener() {
        @Override
        public void onPurchase(IabResult result, String data, String signature) {
            results.add(result);
            // A null result is not treated as success, so only a successful purchase can start the
            // buy request.
            if (result != null && result.isSuccess()) {
                activity.startService(Intents.getPurchaseBuyIntent(activity,
                        new DetachableResultsReceiver(new Handler()), data, signature));
            }
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Storage is initialised directly on this activity's application context, not through
        // TestApp.restart().
        Storage.init(activity.getApplicationContext());
        billing = BillingFactory.createBilling(activity, null);
        // Idling lets any setup step posted to the main looper finish before a test calls
        // isSetup().
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        IabHelper.answerPaid(false);
    }

    @Test
    public void buyingEndsUnpaidAndSendsNothing() {
        assertTrue(billing.isSetup());
        billing.purchase(new Product(Product.Type.FILTER_MOJITO), screen);
        billing.purchase(new Product(Product.Type.LAYOUT_ZEN), screen);
        // The purchase answers are delivered once the main looper has idled, so they are counted
        // only after this.
        shadowOf(Looper.getMainLooper()).idle();

        // both answered: the first's failure released the lock the second was queued behind
        assertEquals(2, results.size());
        assertFalse(results.get(0).isSuccess());
        assertFalse(results.get(1).isSuccess());
        // A null next service means the listener never sent purchases/buy/.
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
