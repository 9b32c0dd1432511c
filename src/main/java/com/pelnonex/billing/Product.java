/*
 * Describes one purchasable item: a required, immutable Product.Type plus mutable title, price
 * text, description, developer id and sale value set through setters. Its count and Google
 * purchase id are both derived from the type, the id through ProductUtils.
 */
package com.pelnonex.billing;

public class Product {
	
	public enum Type {
		ADD_AWESOME_1_MONTH(1),
		ADD_AWESOME_3_MONTHS(3),
		ADD_AWESOME_6_MONTHS(6),
		ADD_AWESOME_1_YEAR(12),
		GIFT_AWESOME_1_MONTH(1),
		GIFT_AWESOME_3_MONTHS(3),
		GIFT_AWESOME_6_MONTHS(6),
		GIFT_AWESOME_1_YEAR(12),
		ADD_CHARGES_3(3),
		ADD_CHARGES_10(10),
		ADD_CHARGES_20(20),
		ADD_CHARGES_30(30),
		ADD_CHARGES_50(50),
		FILTER_MOJITO(0),
		FILTER_SUNDAY(0),
		FILTER_VIOLA(0),
		FILTER_MARINE(0),
		FILTER_JANGO(0),
		FILTER_FIBRE(0),
		FILTER_FIERY(0),
		FILTER_MILD(0),
		FILTER_HOLLA(0),
		FILTER_PINECONE(0),
		FILTER_SUNFALL(0),
		FILTER_LEAFLESS(0),
		FILTER_RAINCOAT(0),
		LAYOUT_COMIC(0),
		LAYOUT_DRAMA(0),
		LAYOUT_HIPSTER(0),
		LAYOUT_LETTER(0),
		LAYOUT_NEWS(0),
		LAYOUT_QUOTE(0),
		LAYOUT_ZEN(0),
		PROMO_PHOTO_300(300),
		PROMO_PHOTO_1000(1000),
		PROMO_PHOTO_2000(2000),
		TEST_PRODUCT(0),
		TEST_PURCHASED(0),
		TEST_CANCELED(0),
		TEST_REFUNDED(0),
		TEST_ITEM_UNAVAILABLE(0);
		
		/**
		 * Per-constant number returned by getCount, e.g. 12 for ADD_AWESOME_1_YEAR, 1000 for
		 * PROMO_PHOTO_1000, and 0 for filters, layouts and test entries.
		 */
		private final int period;

		Type(int period) {
	          this.period = period;
	     }

	     public int getCount() {
	          return period;
	     }
	}
	
	/**
	 * Fields other than type stay null or 0 until their setters run.
	 */
	private String title;
	private String price;
	private String description;
	private long developerId;
	private final Type type;
	private float sale;
	
	public Product(final Type type) {
		// Failing fast here lets getType, getCount, getGooglePurchaseId and toString use type
		// without null checks.
		if (type == null) {
			throw new NullPointerException("type == null");
		}
		this.type = type;
	}
	
	public Type getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}
	
	public void setPrice(final String price) {
		this.price = price;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(final String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}
	
	public void setDescription(final String description) {
		this.description = description;
	}
	
	public String getGooglePurchaseId() {
		return ProductUtils.getGooglePurchaseId(type);
	}
	
	public long getDeveloperId() {
		return developerId;
	}
	
	public void setDeveloperId(final long developerId) {
		this.developerId = developerId;
	}
	
	public int getCount() {
		return type.getCount();
	}
	
	public void setSale(float sale) {
		this.sale = sale;
	}
	
	public float getSale() {
		return this.sale;
	}

	@Override
	public String toString() {
		// Only the type is printed, so products differing in price or title print the same.
		return "Product:{type:" + type.toString() +
				"};";
	}
}
