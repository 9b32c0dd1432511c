/*
 * Callback that receives the IabResult describing how a purchase finished.
 */
package com.pelnonex.billing;

import com.pelnonex.billing.util.IabResult;

public interface OnPurchaseFinishedListener {

	public void onPurchaseFinished(IabResult result);
}
