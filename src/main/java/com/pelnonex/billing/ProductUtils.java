/*
 * Translates between store product ID strings, Product.Type values and server purchase names,
 * using three static maps that are each built on first use. googlePurchaseIdToType is the primary
 * table. googlePurchaseTypeToId is its inverse, so it is always built from the primary table and
 * never filled by hand. serverCorrespondNames maps short server names to store IDs, which can then
 * be resolved to types through the primary table. Unknown IDs and server names come back as null
 * or are skipped with a warning, but an unknown type passed to getGooglePurchaseId throws.
 */
package com.pelnonex.billing;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProductUtils {
    private static final String TAG = "whp.ProductUtils";
    private static final String GOOGLE_ID_FILTERS = "com.pelnonex.purchase.filters";
    private static final String GOOGLE_ID_AWESOME_1_MONTH = "com.pelnonex.purchase.awesome_1_month";
    private static final String GOOGLE_ID_AWESOME_3_MONTHS = "com.pelnonex.purchase.awesome_3_months";
    private static final String GOOGLE_ID_AWESOME_6_MONTHS = "com.pelnonex.purchase.awesome_6_months";
    private static final String GOOGLE_ID_AWESOME_1_YEAR = "com.pelnonex.purchase.awesome_1_year";
    private static final String GOOGLE_ID_CHARGES_3 = "com.pelnonex.purhcase.charges_3";
    private static final String GOOGLE_ID_CHARGES_10 = "com.pelnonex.purhcase.charges_10";
    private static final String GOOGLE_ID_CHARGES_20 = "com.pelnonex.purhcase.charges_20";
    private static final String GOOGLE_ID_CHARGES_30 = "com.pelnonex.purhcase.charges_30";
    private static final String GOOGLE_ID_CHARGES_50 = "com.pelnonex.purhcase.charges_50";
    private static final String GOOGLE_ID_GIFT_AWESOME_1_MONTH = "com.pelnonex.purchase.gift_awesome_1_month";
    private static final String GOOGLE_ID_GIFT_AWESOME_3_MONTHS = "com.pelnonex.purchase.gift_awesome_3_months";
    private static final String GOOGLE_ID_GIFT_AWESOME_6_MONTHS = "com.pelnonex.purchase.gift_awesome_6_months";
    private static final String GOOGLE_ID_GIFT_AWESOME_1_YEAR = "com.pelnonex.purchase.gift_awesome_1_year";
    private static final String GOOGLE_ID_FILTER_MOJITO = "com.pelnonex.purchase.filter_mojito";
    private static final String GOOGLE_ID_FILTER_SUNDAY = "com.pelnonex.purchase.filter_sunday";
    private static final String GOOGLE_ID_FILTER_VIOLA = "com.pelnonex.purchase.filter_viola";
    private static final String GOOGLE_ID_FILTER_MARINE = "com.pelnonex.purchase.filter_marine";
    private static final String GOOGLE_ID_FILTER_JANGO = "com.pelnonex.purchase.filter_jango";
    private static final String GOOGLE_ID_FILTER_FIBRE = "com.pelnonex.purchase.filter_fibre";
    private static final String GOOGLE_ID_FILTER_FIERE = "com.pelnonex.purchase.filter_fiere";
    private static final String GOOGLE_ID_FILTER_MILD = "com.pelnonex.purchase.filter_mild";
    private static final String GOOGLE_ID_FILTER_HOLLA = "com.pelnonex.purchase.filter_holla";
    private static final String GOOGLE_ID_FILTER_PINECONE = "com.pelnonex.purchase.filter_pinecone";
    private static final String GOOGLE_ID_FILTER_SUNFALL = "com.pelnonex.purchase.filter_sunfall";
    private static final String GOOGLE_ID_FILTER_LEAFLESS = "com.pelnonex.purchase.filter_leafless";
    private static final String GOOGLE_ID_FILTER_RAINCOAT = "com.pelnonex.purchase.filter_raincoat";
    private static final String GOOGLE_ID_LAYOUT_COMIC = "com.pelnonex.purchase.layout_comic";
    private static final String GOOGLE_ID_LAYOUT_DRAMA = "com.pelnonex.purchase.drama";
    private static final String GOOGLE_ID_LAYOUT_HIPSTER = "com.pelnonex.purchase.layout_hipster";
    private static final String GOOGLE_ID_LAYOUT_LETTER = "com.pelnonex.purchase.layout_letter";
    private static final String GOOGLE_ID_LAYOUT_NEWS = "com.pelnonex.purchase.layout_news";
    private static final String GOOGLE_ID_LAYOUT_QUOTE = "com.pelnonex.purchase.layout_quote";
    private static final String GOOGLE_ID_LAYOUT_ZEN = "com.pelnonex.purchase.layout_zen";
    private static final String GOOGLE_ID_PROMO_PHOTO_300 = "com.pelnonex.purchase.promo_photo";
    private static final String GOOGLE_ID_PROMO_PHOTO_1000 = "com.pelnonex.purchase.promo_photo1000";
    private static final String GOOGLE_ID_PROMO_PHOTO_2000 = "com.pelnonex.purchase.promo_photo2000";

    /**
     * Reserved Google Play test IDs, to which the store gives fixed responses; they map to the
     * TEST_ types below like any other ID.
     */
    private static final String GOOGLE_ID_TEST_CANCELED = "android.test.canceled";
    private static final String GOOGLE_ID_TEST_ITEM_UNAVAILABLE = "android.test.item_unavailable";
    private static final String GOOGLE_ID_TEST_PURCHASED = "android.test.purchased";
    private static final String GOOGLE_ID_TEST_REFUNDED = "android.test.refunded";

    private static final String GOOGLE_ID_TEST_PRODUCT = "com.pelnonex.pelnonex.test_product";

    /**
     * Inverts googlePurchaseIdToType, building that table first if needed, so the two maps agree.
     * Each type appears under only one ID in the forward table, so the inverse gets one entry per
     * ID; a type listed twice would keep whichever ID the iteration reached last. It is private
     * and runs from getGooglePurchaseId while that method holds the class lock.
     */
    private static synchronized void createGooglePurchaseTypeToId() {
        if (googlePurchaseIdToType == null) {
            createGooglePurchaseIdToType();
        }
        googlePurchaseTypeToId = new HashMap<>();
        for(Map.Entry<String, Product.Type> entry : googlePurchaseIdToType.entrySet()) {
            googlePurchaseTypeToId.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Returns the store ID for a type and builds the inverse table on the first call. A type
     * absent from the table, including null because HashMap.get(null) finds no entry, never yields
     * null: every known pair is logged at error level and IllegalArgumentException is thrown.
     * Example: ADD_CHARGES_10 returns GOOGLE_ID_CHARGES_10.
     */
    public static synchronized String getGooglePurchaseId(Product.Type type) {
        if (googlePurchaseTypeToId == null) {
            createGooglePurchaseTypeToId();
        }
        String id = googlePurchaseTypeToId.get(type);
        if (id == null) {
            // Logs each known pair before throwing, so the log shows which types are mapped.
            for(Map.Entry<Product.Type, String> entry : googlePurchaseTypeToId.entrySet()) {
                Log.e(TAG, "type=" + entry.getKey() + " id=" + entry.getValue());
            }
            throw new IllegalArgumentException("Unknown type: " + type);
        }

        return id;
    }

    /**
     * Type-to-ID inverse of googlePurchaseIdToType; it stays null until the first
     * getGooglePurchaseId call and is not rebuilt after that.
     */
    private static Map<Product.Type, String> googlePurchaseTypeToId;
    /**
     * Looks up the type for a store ID, building the forward table on first use; an unknown or
     * null ID returns null instead of throwing.
     */
    public static synchronized Product.Type getTypeByGooglePurchaseId(String purchaseStringId) {
        if (googlePurchaseIdToType == null) {
            createGooglePurchaseIdToType();
        }
        return googlePurchaseIdToType.get(purchaseStringId);
    }
    /**
     * Store ID to type table with 41 entries; it is null until any lookup here first needs it.
     */
    private static Map<String, Product.Type> googlePurchaseIdToType;

    /**
     * Builds a new Product for a store ID, so callers must check the result for null. Example:
     * GOOGLE_ID_LAYOUT_ZEN yields new Product(LAYOUT_ZEN), while an unlisted ID logs an
     * unknown-sku warning and yields null. The nested getTypeByGooglePurchaseId call takes the
     * same class lock again, which Java allows for a thread that already holds it.
     */
    public static synchronized Product createByGooglePurchaseId(String purchaseStringId) {
        if (googlePurchaseIdToType == null) {
            createGooglePurchaseIdToType();
        }
        Product.Type type = getTypeByGooglePurchaseId(purchaseStringId);
        Product product;
        if (type == null) {
            Log.w(TAG, "createByGooglePurchaseId: unknown sku: " + purchaseStringId);
            product = null;
        } else {
            product = new Product(type);
        }
        return product;
    }

    /**
     * Fills the forward table from scratch; both the reverse lookup and the server-name path
     * depend on its keys. A new product needs a constant and a put here. An inverse table that is
     * already built is not refreshed afterwards.
     */
    private static synchronized void createGooglePurchaseIdToType() {
        googlePurchaseIdToType = new HashMap<>();
        googlePurchaseIdToType.put(GOOGLE_ID_AWESOME_1_MONTH, Product.Type.ADD_AWESOME_1_MONTH);
        googlePurchaseIdToType.put(GOOGLE_ID_AWESOME_3_MONTHS, Product.Type.ADD_AWESOME_3_MONTHS);
        googlePurchaseIdToType.put(GOOGLE_ID_AWESOME_6_MONTHS, Product.Type.ADD_AWESOME_6_MONTHS);
        googlePurchaseIdToType.put(GOOGLE_ID_AWESOME_1_YEAR, Product.Type.ADD_AWESOME_1_YEAR);
        googlePurchaseIdToType.put(GOOGLE_ID_CHARGES_3, Product.Type.ADD_CHARGES_3);
        googlePurchaseIdToType.put(GOOGLE_ID_CHARGES_10, Product.Type.ADD_CHARGES_10);
        googlePurchaseIdToType.put(GOOGLE_ID_CHARGES_20, Product.Type.ADD_CHARGES_20);
        googlePurchaseIdToType.put(GOOGLE_ID_CHARGES_30, Product.Type.ADD_CHARGES_30);
        googlePurchaseIdToType.put(GOOGLE_ID_CHARGES_50, Product.Type.ADD_CHARGES_50);
        googlePurchaseIdToType.put(GOOGLE_ID_GIFT_AWESOME_1_MONTH, Product.Type.GIFT_AWESOME_1_MONTH);
        googlePurchaseIdToType.put(GOOGLE_ID_GIFT_AWESOME_3_MONTHS, Product.Type.GIFT_AWESOME_3_MONTHS);
        googlePurchaseIdToType.put(GOOGLE_ID_GIFT_AWESOME_6_MONTHS, Product.Type.GIFT_AWESOME_6_MONTHS);
        googlePurchaseIdToType.put(GOOGLE_ID_GIFT_AWESOME_1_YEAR, Product.Type.GIFT_AWESOME_1_YEAR);
        googlePurchaseIdToType.put(GOOGLE_ID_FILTER_MOJITO, Product.Type.FILTER_MOJITO);
        googlePurchaseIdToType.put(GOOGLE_ID_FILTER_SUNDAY, Product.Type.FILTER_SUNDAY);
        googlePurchaseIdToType.put(GOOGLE_ID_FILTER_VIOLA, Product.Type.FILTER_VIOLA);
        googlePurchaseIdToType.put(GOOGLE_ID_FILTER_MARINE, Product.Type.FILTER_MARINE);
        googlePurchaseIdToType.put(GOOGLE_ID_FILTER_JANGO, Product.Type.FILTER_JANGO);
        googlePurchaseIdToType.put(GOOGLE_ID_FILTER_FIBRE, Product.Type.FILTER_FIBRE);
        // The FIERE ID maps to FILTER_FIERY; the constant and enum names differ.
        googlePurchaseIdToType.put(GOOGLE_ID_FILTER_FIERE, Product.Type.FILTER_FIERY);
        googlePurchaseIdToType.put(GOOGLE_ID_FILTER_MILD, Product.Type.FILTER_MILD);
        googlePurchaseIdToType.put(GOOGLE_ID_FILTER_HOLLA, Product.Type.FILTER_HOLLA);
        googlePurchaseIdToType.put(GOOGLE_ID_FILTER_PINECONE, Product.Type.FILTER_PINECONE);
        googlePurchaseIdToType.put(GOOGLE_ID_FILTER_SUNFALL, Product.Type.FILTER_SUNFALL);
        googlePurchaseIdToType.put(GOOGLE_ID_FILTER_LEAFLESS, Product.Type.FILTER_LEAFLESS);
        googlePurchaseIdToType.put(GOOGLE_ID_FILTER_RAINCOAT, Product.Type.FILTER_RAINCOAT);
        googlePurchaseIdToType.put(GOOGLE_ID_LAYOUT_COMIC, Product.Type.LAYOUT_COMIC);
        googlePurchaseIdToType.put(GOOGLE_ID_LAYOUT_DRAMA, Product.Type.LAYOUT_DRAMA);
        googlePurchaseIdToType.put(GOOGLE_ID_LAYOUT_HIPSTER, Product.Type.LAYOUT_HIPSTER);
        googlePurchaseIdToType.put(GOOGLE_ID_LAYOUT_LETTER, Product.Type.LAYOUT_LETTER);
        googlePurchaseIdToType.put(GOOGLE_ID_LAYOUT_NEWS, Product.Type.LAYOUT_NEWS);
        googlePurchaseIdToType.put(GOOGLE_ID_LAYOUT_QUOTE, Product.Type.LAYOUT_QUOTE);
        googlePurchaseIdToType.put(GOOGLE_ID_LAYOUT_ZEN, Product.Type.LAYOUT_ZEN);
        googlePurchaseIdToType.put(GOOGLE_ID_PROMO_PHOTO_300, Product.Type.PROMO_PHOTO_300);
        googlePurchaseIdToType.put(GOOGLE_ID_PROMO_PHOTO_1000, Product.Type.PROMO_PHOTO_1000);
        googlePurchaseIdToType.put(GOOGLE_ID_PROMO_PHOTO_2000, Product.Type.PROMO_PHOTO_2000);
        googlePurchaseIdToType.put(GOOGLE_ID_TEST_CANCELED, Product.Type.TEST_CANCELED);
        googlePurchaseIdToType.put(GOOGLE_ID_TEST_ITEM_UNAVAILABLE, Product.Type.TEST_ITEM_UNAVAILABLE);
        googlePurchaseIdToType.put(GOOGLE_ID_TEST_PRODUCT, Product.Type.TEST_PRODUCT);
        googlePurchaseIdToType.put(GOOGLE_ID_TEST_PURCHASED, Product.Type.TEST_PURCHASED);
        googlePurchaseIdToType.put(GOOGLE_ID_TEST_REFUNDED, Product.Type.TEST_REFUNDED);
    }

    /**
     * Maps server purchase names to store IDs. Every value is also a key of
     * googlePurchaseIdToType, so a converted name can go straight to getTypeByGooglePurchaseId or
     * createByGooglePurchaseId.
     */
    private static Map<String, String> serverCorrespondNames;
    /**
     * Converts one server name to its store ID, building the table on first use. An unknown name
     * returns null without logging, unlike convertServerPurchases.
     */
    public static String convertServerPurchase(String serverPurchase) {
        if (serverCorrespondNames == null) {
            initServerCorrespondNames();
        }
        String localPurchase = serverCorrespondNames.get(serverPurchase);
        return localPurchase;
    }

    /**
     * Converts a list of server names in order and drops unknown ones with a warning, so the
     * result can be shorter than the input. Example: [layout_1, battery_4, x] gives
     * [GOOGLE_ID_LAYOUT_DRAMA, GOOGLE_ID_CHARGES_10] and logs a warning for x. A null list throws
     * NullPointerException at size().
     */
    public static ArrayList<String> convertServerPurchases(ArrayList<String> serverPurchases) {
        if (serverCorrespondNames == null) {
            initServerCorrespondNames();
        }
        // Sized to the input, since at most one store ID is added per name.
        ArrayList<String> local = new ArrayList<>(serverPurchases.size());
        for (String server : serverPurchases) {
            String localNames = serverCorrespondNames.get(server);
            if (localNames != null) {
                local.add(localNames);
            } else {
                Log.w(TAG, "unknown purchase id: " + server);
            }
        }
        return local;
    }

    /**
     * Server numbering is independent of the store IDs: filter_1 is Sunday and filter_9 is Mojito,
     * and layout_1 is Drama, while Comic is layout_6. Only promote_1 exists for promo photos, so
     * the 1000 and 2000 packs have no server name and cannot come out of either converter.
     */
    private static void initServerCorrespondNames() {
        serverCorrespondNames = new HashMap<>();
        serverCorrespondNames.put("filter_1", GOOGLE_ID_FILTER_SUNDAY);
        serverCorrespondNames.put("filter_2", GOOGLE_ID_FILTER_MARINE);
        serverCorrespondNames.put("filter_3", GOOGLE_ID_FILTER_VIOLA);
        serverCorrespondNames.put("filter_4", GOOGLE_ID_FILTER_HOLLA);
        serverCorrespondNames.put("filter_5", GOOGLE_ID_FILTER_MILD);
        serverCorrespondNames.put("filter_6", GOOGLE_ID_FILTER_JANGO);
        serverCorrespondNames.put("filter_7", GOOGLE_ID_FILTER_FIERE);
        serverCorrespondNames.put("filter_8", GOOGLE_ID_FILTER_FIBRE);
        serverCorrespondNames.put("filter_9", GOOGLE_ID_FILTER_MOJITO);
        serverCorrespondNames.put("filter_10", GOOGLE_ID_FILTER_SUNFALL);
        serverCorrespondNames.put("filter_11", GOOGLE_ID_FILTER_LEAFLESS);
        serverCorrespondNames.put("filter_12", GOOGLE_ID_FILTER_RAINCOAT);
        serverCorrespondNames.put("filter_13", GOOGLE_ID_FILTER_PINECONE);

        serverCorrespondNames.put("layout_1", GOOGLE_ID_LAYOUT_DRAMA);
        serverCorrespondNames.put("layout_2", GOOGLE_ID_LAYOUT_ZEN);
        serverCorrespondNames.put("layout_3", GOOGLE_ID_LAYOUT_LETTER);
        serverCorrespondNames.put("layout_4", GOOGLE_ID_LAYOUT_NEWS);
        serverCorrespondNames.put("layout_5", GOOGLE_ID_LAYOUT_HIPSTER);
        serverCorrespondNames.put("layout_6", GOOGLE_ID_LAYOUT_COMIC);
        serverCorrespondNames.put("layout_7", GOOGLE_ID_LAYOUT_QUOTE);

        // Battery suffixes are not the charge counts: battery_1 gives charges_3, battery_4 gives
        // charges_10, battery_10 gives charges_20 and battery_20 gives charges_30, and only
        // battery_50 matches its charges_50 ID.
        serverCorrespondNames.put("battery_1", GOOGLE_ID_CHARGES_3);
        serverCorrespondNames.put("battery_4", GOOGLE_ID_CHARGES_10);
        serverCorrespondNames.put("battery_10", GOOGLE_ID_CHARGES_20);
        serverCorrespondNames.put("battery_20", GOOGLE_ID_CHARGES_30);
        serverCorrespondNames.put("battery_50", GOOGLE_ID_CHARGES_50);

        serverCorrespondNames.put("promote_1", GOOGLE_ID_PROMO_PHOTO_300);
    }

}
