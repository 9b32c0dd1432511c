package com.pelnonex.plurals;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Plural strings with a working "zero" form. Android picks a plural form by the language's rules,
 * and for most languages (English among them) 0 falls under "other", so an item
 * quantity="zero" in a plurals resource is never used. Here a quantity of 0 takes the "zero" item
 * when the resource has one; every other case goes to Resources.getQuantityString unchanged.
 * The item is read through AssetManager's hidden bag-text lookup, found by reflection.
 */
public class PluralResources {

	private static final String TAG = "whp.PluralResources";

	/**
	 * Bag attribute of the quantity="zero" item (the framework's internal id for it).
	 */
	private static final int ATTR_ZERO = 0x01000005;

	private final Resources resources;
	private final Method getResourceBagText;

	/**
	 * @throws NoSuchMethodException when this platform's AssetManager has no bag-text lookup
	 */
	public PluralResources(Resources resources) throws SecurityException, NoSuchMethodException {
		this.resources = resources;
		// Looking the method up once here makes a platform without it fail at construction instead
		// of on every string.
		getResourceBagText = AssetManager.class.getDeclaredMethod("getResourceBagText", int.class, int.class);
		// getDeclaredMethod finds a non-public method, but calling it needs setAccessible.
		getResourceBagText.setAccessible(true);
	}

	/**
	 * The plain plural text, format specifiers left in place.
	 */
	public String getQuantityString(int id, int quantity) {
		// Only 0 tries the zero item; a null result falls back to the platform.
		CharSequence zero = quantity == 0 ? getZeroText(id) : null;
		return zero != null ? zero.toString() : resources.getQuantityString(id, quantity);
	}

	public String getQuantityString(int id, int quantity, Object... formatArgs) {
		CharSequence zero = quantity == 0 ? getZeroText(id) : null;
		if (zero != null) {
			// Digits and separators follow the configuration's locale.
			return String.format(resources.getConfiguration().locale, zero.toString(), formatArgs);
		}
		return resources.getQuantityString(id, quantity, formatArgs);
	}

	private CharSequence getZeroText(int id) {
		try {
			return (CharSequence) getResourceBagText.invoke(resources.getAssets(), id, ATTR_ZERO);
		} catch (Exception e) {
			// Any failure is logged and treated as having no zero item.
			Log.w(TAG, "zero form of " + id + " not readable", e);
			return null;
		}
	}
}
