/*
 * Extends OkObject with a purchase that carries a single code string.
 */
package com.pelnonex.service.data;

public class PurchaseOkObject extends OkObject {
	
	public static class PurchaseObject {
		public String code;
	}
	
	/**
	 * Refers to the nested PurchaseObject, not the package-level one with purchaseId and sale.
	 */
	public PurchaseObject purchase;
}
