/*
 * Callback that receives the single Product requested through Billing.getProduct.
 */
package com.pelnonex.billing;

public interface OnGotProductListener {

	public void onGotProduct(Product product);
}
