/*
 * Callback given to Billing.purchase that receives the IabResult, the product sku and the purchase
 * data string.
 */
package com.pelnonex.billing;

import com.pelnonex.billing.util.IabResult;

public interface OnPurchaseListener {

	public void onPurchase(IabResult result, String sku, String purchaseData);
}
