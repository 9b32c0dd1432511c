/*
 * Callback interface whose one method signals that billing setup has finished.
 */
package com.pelnonex.billing;

public interface SetupBillingObserver {
    public void onBillingSetup();
}
