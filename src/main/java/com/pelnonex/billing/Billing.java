/*
 * Abstracts an in-app billing backend. Callers look up products by Product.Type, start purchases,
 * and get results back through listener callbacks. They can also report provisioned purchases,
 * finish incomplete ones, check setup state and close the backend.
 */
package com.pelnonex.billing;

import java.util.List;

public interface Billing {

	enum Type {
		GOOGLE_PLAY
	}

	Type getType();

	void getProduct(Product.Type type,
			OnGotProductListener onGotProductListener);

	void getProductList(OnGotProductListListener onGotProductListListener);

	void getProductList(List<Product.Type> types,
			OnGotProductListListener onGotProductListListener);

	void purchase(Product product,
			OnPurchaseListener onPurchaseListener);

	void onProductProvisioned(String purchaseData,
			String dataSignature);

	void finishIncompletePurchases(
			OnFinishIncompletePurchasesListener listener);

	void close();

	boolean isSetup();
}
