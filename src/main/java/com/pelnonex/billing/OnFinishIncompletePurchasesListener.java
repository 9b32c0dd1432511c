/*
 * Callback pair that marks the start and the end of finishing incomplete purchases.
 */
package com.pelnonex.billing;

public interface OnFinishIncompletePurchasesListener {

	public void onFinishedIncompletePurchases();

	public void onStartFinishingPurchases();
}
