/*
 * Holds the fixed table of available layouts and the lookups over it: by preview id, by name
 * resource, by product type and by server purchase id. createLayout maps a description's name
 * resource to a concrete WPLayout subclass, and renderToBitmap builds that view off-screen, copies
 * the description's caption, location and poi into it, lays it out at the bitmap's size and draws
 * it onto the bitmap. The name and product lookups build their maps lazily from LAYOUTS on first
 * use, and reset re-locks every paid entry.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.pelnonex.R;
import com.pelnonex.billing.Product;
import com.pelnonex.billing.ProductUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Layouts {

	/**
	 * Order matters: the iterating lookups search in this order, and getLayoutNone relies on the
	 * none entry being last. Entries with a non-null Product are paid and start locked.
	 */
	public static final LayoutDescription[] LAYOUTS = {
			new LayoutDescription(R.string.layout_magic, R.drawable.layouts_13,
					null),
			new LayoutDescription(R.string.layout_zen, R.drawable.layouts_14,
					new Product(Product.Type.LAYOUT_ZEN)),
			new LayoutDescription(R.string.layout_comic,
					R.drawable.layouts_19, new Product(Product.Type.LAYOUT_COMIC)),
			new LayoutDescription(R.string.layout_city, R.drawable.layouts_16,
					null),
			new LayoutDescription(R.string.layout_snatch,
					R.drawable.layouts_05, null),
			new LayoutDescription(R.string.layout_memory,
					R.drawable.layouts_17, null),
			new LayoutDescription(R.string.layout_hipster, R.drawable.layouts_15, new Product(
					Product.Type.LAYOUT_HIPSTER)),
			new LayoutDescription(R.string.layout_bermuda,
					R.drawable.layouts_09, null),
			new LayoutDescription(R.string.layout_ribbon,
					R.drawable.layouts_10, null),
			new LayoutDescription(R.string.layout_news, R.drawable.layouts_11, new Product(
					Product.Type.LAYOUT_NEWS)),
			new LayoutDescription(R.string.layout_letter,
					R.drawable.layouts_12, new Product(Product.Type.LAYOUT_LETTER)),
			new LayoutDescription(R.string.layout_drama, R.drawable.layouts_06,
					new Product(Product.Type.LAYOUT_DRAMA)),
			new LayoutDescription(R.string.layout_quote, R.drawable.layouts_07,
					new Product(Product.Type.LAYOUT_QUOTE)),
			new LayoutDescription(R.string.layout_line, R.drawable.layouts_18,
					null),
			new LayoutDescription(R.string.layout_lucid,
					R.drawable.layouts_08, null),
			new LayoutDescription(R.string.layout_none,
					R.drawable.filter_original, null) ,};

	public static LayoutDescription getLayoutByInnerId(int layoutId) {
		for (LayoutDescription ld : LAYOUTS) {
			if (ld.getId() == layoutId) {
				return ld;
			}
		}
		// Unknown ids throw here, unlike getLayoutByNameId and getLayoutByPublicId, which return
		// null.
		throw new IllegalArgumentException("Illegal layout's id: " + layoutId);
	}

	public static WPLayout createLayout(Context ctx,
			LayoutDescription layoutDescription) {
		WPLayout layout = null;
		switch (layoutDescription.getNameRes()) {
		case R.string.layout_magic:
			layout = new WPLayout9(ctx);
			break;
		case R.string.layout_zen:
			layout = new WPLayout12(ctx);
			break;
		case R.string.layout_comic:
			layout = new WPLayout17(ctx);
			break;
		case R.string.layout_city:
			layout = new WPLayout13(ctx);
			break;
		case R.string.layout_snatch:
			layout = new WPLayout1(ctx);
			break;
		case R.string.layout_memory:
			layout = new WPLayout14(ctx);
			break;
		case R.string.layout_hipster:
			layout = new WPLayout11(ctx);
			break;
		case R.string.layout_bermuda:
			layout = new WPLayout5(ctx);
			break;
		case R.string.layout_ribbon:
			layout = new WPLayout6(ctx);
			break;
		case R.string.layout_news:
			layout = new WPLayout7(ctx);
			break;
		case R.string.layout_letter:
			layout = new WPLayout8(ctx);
			break;
		case R.string.layout_drama:
			layout = new WPLayout2(ctx);
			break;
		case R.string.layout_quote:
			layout = new WPLayout3(ctx);
			break;
		case R.string.layout_line:
			layout = new WPLayout16(ctx);
			break;
		case R.string.layout_lucid:
			layout = new WPLayout4(ctx);
			break;
		// layout_none and any unlisted name resource leave the result null, which renderToBitmap
		// treats as nothing to draw.
		default:
			break;
		}
		return layout;
	}

	/**
	 * Draws the layout over the given bitmap in place and returns that same bitmap, so it must be
	 * mutable, since a Canvas cannot wrap an immutable one. For the none layout the bitmap comes
	 * back untouched.
	 */
	public static Bitmap renderToBitmap(Context context,
			LayoutDescription layoutDescription, Bitmap bitmap) {
		// Main view, which will hold the layout view and specified bitmap
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		FrameLayout mainView = new FrameLayout(context);

		// Layout container view
		WPLayout layoutView = createLayout(context, layoutDescription);
		// For layout none case
		if (layoutView != null) {
			layoutView.setLayoutParams(new FrameLayout.LayoutParams(bitmapWidth,
					bitmapHeight));
			mainView.addView(layoutView);

			// The properties are copied before the global-layout dispatches below, so initView
			// already sees them.
			layoutView.setCaption(layoutDescription.getCaption());
			layoutView.setLocation(layoutDescription.getLocation());
			layoutView.setPoi(layoutDescription.getPoi());

			// Measure main view and layout with initiated properties
			mainView.measure(bitmapWidth, bitmapHeight);
			mainView.layout(0, 0, bitmapWidth, bitmapHeight);

			// These views are built here and never attached to a window, so the global-layout
			// callbacks, including the one that runs WPLayout.initView, are dispatched by hand.
			mainView.getViewTreeObserver().dispatchOnGlobalLayout();
			layoutView.getViewTreeObserver().dispatchOnGlobalLayout();

			// Measuring and laying out again sizes whatever initView added or changed.
			mainView.measure(bitmapWidth, bitmapHeight);
			mainView.layout(0, 0, bitmapWidth, bitmapHeight);
			// Perform it once more to make sure that all stuff in place
			mainView.layout(0, 0, bitmapWidth, bitmapHeight);

			// updateView runs after the final layout, so subclasses can read measured sizes before
			// the draw.
			layoutView.updateView();

			Canvas canvas = new Canvas(bitmap);
			mainView.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Built by initLayoutsByNameId on the first lookup, then reused for every later one.
	 */
	private static SparseArray<LayoutDescription> layoutsByNameId;

	public static LayoutDescription getLayoutByNameId(int layoutNameId) {
		if (layoutsByNameId == null) {
			initLayoutsByNameId();
		}
		// SparseArray.get returns null for a name resource that is not in the table.
		return layoutsByNameId.get(layoutNameId);
	}

	private static void initLayoutsByNameId() {
		layoutsByNameId = new SparseArray<LayoutDescription>();
		for (LayoutDescription layoutDescription : LAYOUTS) {
			int layoutNameId = layoutDescription.getNameRes();
			layoutsByNameId.append(layoutNameId, layoutDescription);
		}
	}

	/**
	 * Maps each paid layout's product type to its description; free layouts are left out.
	 */
	private static Map<Product.Type, LayoutDescription> layoutsByProduct;

	/**
	 * Returns layout for the given product's type.
	 * 
	 * @param product
	 *            - non-null product
	 */
	public static LayoutDescription getLayoutByProduct(Product product) {
		if (layoutsByProduct == null) {
			initLayoutsByProduct();
		}
		// Returns null when no layout has this type; a null product throws NullPointerException
		// here.
		return layoutsByProduct.get(product.getType());
	}

	private static void initLayoutsByProduct() {
		layoutsByProduct = new HashMap<Product.Type, LayoutDescription>();
		Product product;
		for (LayoutDescription layoutDescription : LAYOUTS) {
			product = layoutDescription.getProduct();
			if (product != null) {
				// A duplicate product type would keep only the later entry in LAYOUTS.
				layoutsByProduct.put(product.getType(), layoutDescription);
			}
		}
	}

	public static List<Product.Type> getProductTypeList() {
		List<Product.Type> productTypes = new ArrayList<Product.Type>();
		for (LayoutDescription layoutDescription : LAYOUTS) {
			if (layoutDescription.getProduct() != null) {
				Product product = layoutDescription.getProduct();
				productTypes.add(product.getType());
			}
		}
		return productTypes;
	}

	public static LayoutDescription getLayoutByPublicId(String publicId) {
		// The server id is first converted by ProductUtils, then compared case-insensitively with
		// each paid layout's Google purchase id; the first match wins and null means none matched.
		String gPId = ProductUtils.convertServerPurchase(publicId);
		LayoutDescription layout;
		for (LayoutDescription layoutDescription : LAYOUTS) {
			layout = layoutDescription;
			if (layout.getProduct() != null) {
				if (layout.getProduct().getGooglePurchaseId()
						.equalsIgnoreCase(gPId)) {
					return layout;
				}
			}
		}
		return null;
	}

	public static void reset() {
		for (LayoutDescription layout : Layouts.LAYOUTS) {
			if (layout.getProduct() != null) {
				// Free layouts are not touched; paid ones go back to locked, as after
				// construction, until setLocked(false) is called again.
				layout.setLocked(true);
			}
		}
	}

	public static LayoutDescription getLayoutNone() {
		// Returns the last table entry, the one built with layout_none, for which createLayout
		// returns null.
		return LAYOUTS[LAYOUTS.length - 1];
	}
}
