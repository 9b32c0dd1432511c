package com.pelnonex.processing;

import com.pelnonex.billing.Product;

/**
 * A photo processing the user can pick in the editor: a filter or a layout. An effect with a
 * product is paid and stays locked until it is bought.
 */
public interface PhotoEffect {

	enum Type {
		FILTER, LAYOUT
	}

	int getNameRes();

	int getPreviewRes();

	int getId();

	Product getProduct();

	boolean isLocked();

	void setLocked(boolean isLocked);

	boolean isNew();

	Type getType();
}
