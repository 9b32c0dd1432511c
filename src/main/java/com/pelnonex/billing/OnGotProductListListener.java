/*
 * Callback that receives the Product list requested through either Billing.getProductList
 * overload.
 */
package com.pelnonex.billing;

import java.util.List;

public interface OnGotProductListListener {

	public void onGotProductList(List<Product> products);
}
