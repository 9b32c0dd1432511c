package com.pelnonex.processing;

import com.pelnonex.billing.Product;
import com.pelnonex.processing.filters.Filter;
import com.pelnonex.processing.filters.Filters;
import com.pelnonex.processing.layouts.LayoutDescription;
import com.pelnonex.processing.layouts.Layouts;

import java.util.List;

/**
 * Lookups over all effects, filters first, then layouts.
 */
public class PhotoEffectUtils {

	/**
	 * Product types of all paid filters and layouts, in a new list the caller may extend.
	 */
	public static List<Product.Type> getProductTypeList() {
		// Filters' list must be a fresh, unshared, mutable list, or addAll fails or appends the
		// layout types to a list other code also holds.
		List<Product.Type> types = Filters.getProductTypeList();
		types.addAll(Layouts.getProductTypeList());
		return types;
	}

	/**
	 * Returns null when no effect is sold as that product.
	 */
	public static PhotoEffect getProcessingByProduct(Product product) {
		// Filters are asked first, so if a filter and a layout shared a product, the filter would
		// be returned.
		PhotoEffect effect = Filters.getFilterByProduct(product);
		return effect != null ? effect : Layouts.getLayoutByProduct(product);
	}

	/**
	 * Matches the id the server gives a purchase; returns null when none matches.
	 */
	public static PhotoEffect getEffectByPublicId(String publicId) {
		PhotoEffect effect = Filters.getFilterByPublicId(publicId);
		return effect != null ? effect : Layouts.getLayoutByPublicId(publicId);
	}

	/**
	 * Returns null when no effect has that name resource.
	 */
	public static PhotoEffect getProcessingByNameId(int nameId) {
		PhotoEffect effect = Filters.getFilterByNameId(nameId);
		return effect != null ? effect : Layouts.getLayoutByNameId(nameId);
	}

	/**
	 * The inner id is the preview drawable (getId()); returns null when no effect has it.
	 */
	public static PhotoEffect getProcessingByInnerId(int innerId) {
		// Linear scan in the same order as the other lookups: filters first, and the first equal
		// getId() wins.
		for (Filter filter : Filters.FILTERS) {
			if (filter.getId() == innerId) {
				return filter;
			}
		}
		for (LayoutDescription layout : Layouts.LAYOUTS) {
			if (layout.getId() == innerId) {
				return layout;
			}
		}
		return null;
	}
}
