/*
 * Callback given to BillingFactory that reports whether billing setup succeeded.
 */
package com.pelnonex.billing;

public interface OnSetupFinishedListener {

	public void onSetupFinished(boolean success);
}
