/*
 * Base activity that creates a Billing instance in onCreate, calls the onSetupBilling hook only if
 * setup succeeds, and closes billing in onDestroy. When Google Play billing is set up, it gets the
 * first chance at activity results before they go to the superclass.
 */
package com.pelnonex.activity;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.billing.Billing;
import com.pelnonex.billing.BillingFactory;
import com.pelnonex.billing.OnSetupFinishedListener;
import com.pelnonex.billing.util.GoogleBilling;

public abstract class BillingActivity extends MenuBaseActivity {
    /**
     * Built from the runtime class, so each subclass logs under its own name.
     */
    private final String TAG = "whp." + this.getClass().getSimpleName();

    protected Billing billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        billing = BillingFactory.createBilling(this, new OnSetupFinishedListener() {

            @Override
            public void onSetupFinished(boolean isSuccess) {
                if (isSuccess) {
                    onSetupBilling();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billing != null) {
            billing.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billing != null && billing.getType() == Billing.Type.GOOGLE_PLAY && billing.isSetup()) {
            if (((GoogleBilling) billing).handleActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty by default; subclasses override it to act once billing is ready.
     */
    protected void onSetupBilling() {};
}
