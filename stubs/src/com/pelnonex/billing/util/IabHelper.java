// Stand-in for the store's in-app billing sample code (com.pelnonex.billing.util IabHelper), which
// talks to the store's billing service. That service is not rebuilt: setup succeeds, the inventory
// lists the products of the stand-in store's catalogue (CATALOGUE: the app's product ids with a
// price each) and holds no purchase, and a purchase flow ends unpaid (a failed IabResult, no
// Purchase). Only a test's own call to answerPaid(true) makes a purchase flow answer paid; what it
// sold stays owned (listed in the inventory) until consumed, as the store keeps it. The key is not
// checked. Results arrive on the main looper, as the store's would.
package com.pelnonex.billing.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final String ITEM_TYPE_INAPP = "inapp";

    private static volatile boolean answerPaid = false;

    /** The stand-in store's catalogue: product id and the price the store lists for it. */
    private static final String[][] CATALOGUE = {
            {"com.pelnonex.purchase.awesome_1_month", "$2.99"},
            {"com.pelnonex.purchase.awesome_3_months", "$7.99"},
            {"com.pelnonex.purchase.awesome_6_months", "$14.99"},
            {"com.pelnonex.purchase.awesome_1_year", "$24.99"},
            {"com.pelnonex.purchase.gift_awesome_1_month", "$2.99"},
            {"com.pelnonex.purchase.gift_awesome_3_months", "$7.99"},
            {"com.pelnonex.purchase.gift_awesome_6_months", "$14.99"},
            {"com.pelnonex.purchase.gift_awesome_1_year", "$24.99"},
            {"com.pelnonex.purhcase.charges_3", "$0.99"},
            {"com.pelnonex.purhcase.charges_10", "$2.99"},
            {"com.pelnonex.purhcase.charges_20", "$4.99"},
            {"com.pelnonex.purhcase.charges_30", "$6.99"},
            {"com.pelnonex.purhcase.charges_50", "$9.99"},
            {"com.pelnonex.purchase.promo_photo", "$0.99"},
            {"com.pelnonex.purchase.promo_photo1000", "$2.99"},
            {"com.pelnonex.purchase.promo_photo2000", "$4.99"},
            {"com.pelnonex.purchase.filter_mojito", "$0.99"},
            {"com.pelnonex.purchase.filter_sunday", "$0.99"},
            {"com.pelnonex.purchase.filter_viola", "$0.99"},
            {"com.pelnonex.purchase.filter_marine", "$0.99"},
            {"com.pelnonex.purchase.filter_jango", "$0.99"},
            {"com.pelnonex.purchase.filter_fibre", "$0.99"},
            {"com.pelnonex.purchase.filter_fiere", "$0.99"},
            {"com.pelnonex.purchase.filter_mild", "$0.99"},
            {"com.pelnonex.purchase.filter_holla", "$0.99"},
            {"com.pelnonex.purchase.filter_pinecone", "$0.99"},
            {"com.pelnonex.purchase.filter_sunfall", "$0.99"},
            {"com.pelnonex.purchase.filter_leafless", "$0.99"},
            {"com.pelnonex.purchase.filter_raincoat", "$0.99"},
            {"com.pelnonex.purchase.layout_comic", "$0.99"},
            {"com.pelnonex.purchase.drama", "$0.99"},
            {"com.pelnonex.purchase.layout_hipster", "$0.99"},
            {"com.pelnonex.purchase.layout_letter", "$0.99"},
            {"com.pelnonex.purchase.layout_news", "$0.99"},
            {"com.pelnonex.purchase.layout_quote", "$0.99"},
            {"com.pelnonex.purchase.layout_zen", "$0.99"},
    };

    /** What the store sold and still holds as owned, by product id, until it is consumed. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private static int orders = 0;

    /**
     * For tests only: makes purchase flows (and consumes) answer paid, or unpaid again; unpaid again
     * also forgets what the store had sold, so no test's purchase reaches another's.
     */
    public static void answerPaid(boolean paid) {
        answerPaid = paid;
        if (!paid) {
            synchronized (owned) {
                owned.clear();
            }
        }
    }

    boolean mSetupDone = false;

    private final Activity context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    private String debugTag = "IabHelper";

    public IabHelper(Activity ctx, String base64PublicKey) {
        context = ctx;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    /**
     * The sample throws IllegalStateException when already set up; a second call here succeeds
     * again.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        logDebug("setup (stand-in store)");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    /**
     * Only clears the flag; the sample also unbinds its service and then throws on later calls,
     * which here still work.
     */
    public void dispose() {
        mSetupDone = false;
    }

    /**
     * No setup or one-flow-at-a-time check; the sample throws IllegalStateException for either.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("purchase flow: " + sku + ", paid: " + answerPaid);
        IabResult result;
        Purchase purchase = null;
        if (answerPaid) {
            try {
                JSONObject json = new JSONObject();
                int order;
                synchronized (owned) {
                    order = ++orders;
                }
                json.put("orderId", "standin." + order);
                json.put("packageName", context.getPackageName());
                json.put("productId", sku);
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", 0);
                json.put("developerPayload", extraData);
                json.put("purchaseToken", "standin." + sku + "." + order);
                // the store signs its purchase data; nothing here checks it, so the stand-in's
                // signature only names the order
                purchase = new Purchase(itemType, json.toString(), "standin-signature." + order);
                synchronized (owned) {
                    owned.put(sku, purchase);
                }
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Bad purchase data: " + e);
            }
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Not paid: the store's billing service is a stand-in");
        }
        final IabResult finalResult = result;
        final Purchase finalPurchase = purchase;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabPurchaseFinished(finalResult, finalPurchase);
                }
            }
        });
    }

    /** The stand-in starts no store screen, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The sample's blocking query throws IllegalStateException before setup; this one answers at
     * any time.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inv = new Inventory();
        synchronized (owned) {
            inv.purchaseMap.putAll(owned);
        }
        if (querySkuDetails && moreSkus != null) {
            for (String[] listed : CATALOGUE) {
                if (moreSkus.contains(listed[0])) {
                    // Title and description are the product id; the store sends its own listing
                    // text.
                    inv.skuMap.put(listed[0], new SkuDetails(listed[0], listed[1], listed[0], listed[0]));
                }
            }
        }
        return inv;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    Inventory inv;
                    try {
                        inv = queryInventory(querySkuDetails, moreSkus);
                    } catch (IabException e) {
                        inv = new Inventory();
                    }
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                            inv);
                }
            }
        });
    }

    /**
     * Consumes by product id for any item type; the sample consumes by token and fails types other
     * than inapp.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        boolean held;
        synchronized (owned) {
            held = owned.remove(purchase.getSku()) != null;
        }
        final IabResult result = held
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(debugTag, msg);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
