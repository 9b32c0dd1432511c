/*
 * Builds the Billing implementation: always a GoogleBilling tied to the given activity and setup
 * listener.
 */
package com.pelnonex.billing;

import android.app.Activity;

import com.pelnonex.billing.util.GoogleBilling;

public class BillingFactory {

    public static Billing createBilling(Activity activity, OnSetupFinishedListener listener) {
        return new GoogleBilling(activity, listener);
    }
}
