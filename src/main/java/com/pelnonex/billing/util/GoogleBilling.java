/*
 * Implements Billing for Google Play on top of an in-app billing helper: setup at construction,
 * product queries in groups, purchases and consumption, and replay of purchases the store still
 * reports as owned. Purchases and consumes run one at a time: asyncLock marks one as in flight,
 * and later requests wait in mOperations until unlockAsync runs the next. Finishing incomplete
 * purchases is a chain: a thread queries the inventory, then each purchase goes to a service by
 * intent, and the service's answer in onReceiveResult consumes it and starts the next. The key
 * given to the helper is built at runtime from resources, fixed text and the app's signing
 * signature.
 */
package com.pelnonex.billing.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenteren.imageControl.AsyncTask;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.billing.Billing;
import com.pelnonex.billing.OnFinishIncompletePurchasesListener;
import com.pelnonex.billing.OnGotProductListListener;
import com.pelnonex.billing.OnGotProductListener;
import com.pelnonex.billing.OnPurchaseListener;
import com.pelnonex.billing.OnSetupFinishedListener;
import com.pelnonex.billing.Product;
import com.pelnonex.billing.ProductUtils;
import com.pelnonex.service.DetachableResultsReceiver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBilling implements Billing {

    /**
     * JSON field names used in the developer payload built by getDeveloperPayload and read back by
     * the two payload parsers.
     */
    private static final String KEY_KEY = "key";
    private static final String KEY_UID = "uid";
    private static final String KEY_PHOTO_ID = "photo_id";
    private static final String TAG = "whp.GoogleBilling";
    /**
     * Base64 text that getLastPartOfKey decodes and XORs with the app signature bytes to form the
     * tail of the helper key.
     */
    private static final String PRIVATE_KEY_RELEASE = "YllIBIBvAT8KfG4wCuPfLTUDtTQ3WVeFEU7NS8l3TDEuXlFPbEqVBWEUI504sMSjyp==";
    private static final String PRIVATE_KEY_DEBUG = "YllXOCNuEf8OcL0uDvL1MZAXqFC3OYkYXW0DH0i8WyMsQCUUPMhAJKNCV601vYGdiv==";

    private Activity mActivity;
    private boolean mIsSetup = false;
    private IabHelper mHelper;

    /**
     * Guards the incomplete-purchase run: set by flagStartAsync, cleared by flagEndAsync, with
     * mAsyncOperation holding the running operation's name.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    private boolean mDebugLog = false;
    /**
     * Main-looper handler, so results from the service receivers are delivered on the main thread.
     */
    private Handler handler;
    /**
     * Created on the thread that calls finishIncompletePurchases, so listener callbacks from the
     * worker thread are posted back to that thread.
     */
    private Handler incompletePurchaseMethodEnterHandler;
    private LinkedList<Purchase> purchasesToConsume = new LinkedList<Purchase>();
    /**
     * Purchases still to replay; the chain takes them from the front, one per service round trip.
     */
    private List<Purchase> incompletePurchases;
    private OnFinishIncompletePurchasesListener onFinishIncompletePurchasesListener;
    /**
     * True while a purchase or consume is in flight; purchase and consume see it and queue
     * themselves in mOperations instead of starting.
     */
    private boolean asyncLock = false;
    private ConcurrentLinkedQueue<Runnable> mOperations = new ConcurrentLinkedQueue<Runnable>();

    /**
     * Builds the key first, because the helper needs it at construction; setup then runs
     * asynchronously. isSetup stays false until the helper reports success, and the listener, if
     * given, always receives the boolean outcome.
     */
    public GoogleBilling(Activity activity, final OnSetupFinishedListener listener) {
        mActivity = activity;
        String key = getKey();
        mHelper = new IabHelper(activity, key);
        mHelper.enableDebugLogging(false, TAG);
        handler = new Handler(Looper.getMainLooper());
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    mIsSetup = true;
                }
                logDebug("Setup: " + (result.isSuccess() ? "success" : "failed") + ", message: " + result.getMessage());
                if (listener != null) {
                    listener.onSetupFinished(result.isSuccess());
                }
            }
        });
    }

    @Override
    public Type getType() {
        return Type.GOOGLE_PLAY;
    }

    @Override
    public boolean isSetup() {
        return mIsSetup;
    }

    @Override
    public synchronized void close() {
        if (mHelper != null) {
            mIsSetup = false;
            IabHelper helper = mHelper;
            mHelper = null;
            try {
                helper.dispose();
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    public void purchase(final Product product, final OnPurchaseListener listener) {
        if (mHelper != null) {
            if (asyncLock) {
                mOperations.add(new Runnable() {
                    @Override
                    public void run() {
                        purchase(product, listener);
                    }
                });
            } else {
                asyncLock = true;
                mHelper.launchPurchaseFlow(mActivity,
                        product.getGooglePurchaseId(),
                        IabHelper.ITEM_TYPE_INAPP, 104, new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                onPurchaseFinished(result, info, listener);
                            }
                        }, getDeveloperPayload(product));
            }
        }
    }

    /**
     * Both branches, including the already-owned response, hand the listener the purchase JSON and
     * signature, or nulls when the store returned no purchase. unlockAsync must run afterwards in
     * every case or queued purchases and consumes would never start.
     */
    private void onPurchaseFinished(IabResult result, Purchase info, OnPurchaseListener listener) {
        logDebug("purchase finished, result: " + result + " info: " + info);
        if (!result.isSuccess() && result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            if (listener != null) {
                if (info != null) {
                    listener.onPurchase(result, info.getOriginalJson(), info.getSignature());
                } else {
                    listener.onPurchase(result, null, null);
                }
            }
        } else {
            if (listener != null) {
                listener.onPurchase(result,
                        info == null ? null : info.getOriginalJson(),
                        info == null ? null : info.getSignature());
            }
        }
        unlockAsync();
    }

    /**
     * Builds a payload such as {"key":"<current millis>","uid":<id>} and adds "photo_id" for promo
     * types; a JSONException only leaves out fields, so a string is always returned.
     */
    private String getDeveloperPayload(Product product) {
        JSONObject payload = new JSONObject();
        try {
            payload.put(KEY_KEY, String.valueOf(System.currentTimeMillis()));
            payload.put(KEY_UID, getUid(product));
            if (isPromoType(product.getType())) {
                payload.put(KEY_PHOTO_ID, product.getDeveloperId());
            }
        } catch (JSONException e) {
            WHPLog.e(TAG, "", e);
        }
        return payload.toString();
    }

    private boolean isPromoType(Product.Type type) {
        switch (type) {
            case PROMO_PHOTO_300:
            case PROMO_PHOTO_1000:
            case PROMO_PHOTO_2000:
                return true;
            default:
                return false;
        }
    }

    /**
     * Gift types put the product's developer id as the uid, naming the recipient; every other type
     * uses the current user's id from Storage.
     */
    private long getUid(Product product) {
        Product.Type type = product.getType();
        switch (type) {
            case GIFT_AWESOME_1_MONTH:
            case GIFT_AWESOME_3_MONTHS:
            case GIFT_AWESOME_6_MONTHS:
            case GIFT_AWESOME_1_YEAR:
                return product.getDeveloperId();
        }
        return Storage.instance.getMyId();
    }

    /**
     * Reads the uid back from a stored payload; if the payload is not JSON or has no uid, it falls
     * back to the current user's id.
     */
    private long getUid(String developerPayload) {
        try {
            JSONObject obj = new JSONObject(developerPayload);
            return obj.getLong(KEY_UID);
        } catch (JSONException e) {
            WHPLog.e(TAG, "", e);
            return Storage.instance.getMyId();
        }
    }

    /**
     * Returns -1 when the payload holds no readable photo_id; finishIncompletePurchase checks this
     * value before building a promo intent.
     */
    private int getPhotoId(String developerPayload) {
        try {
            JSONObject obj = new JSONObject(developerPayload);
            return obj.getInt(KEY_PHOTO_ID);
        } catch (JSONException e) {
            WHPLog.e(TAG, "", e);
            return -1;
        }
    }

    /**
     * Shares asyncLock and the queue with purchase, so a consume never overlaps a purchase flow; a
     * queued consume runs later through unlockAsync.
     */
    private void consume(final Purchase purchase) {
        logDebug("consume purchase: " + purchase);
        if (asyncLock) {
            mOperations.add(new Runnable() {
                @Override
                public void run() {
                    consume(purchase);
                }
            });
        } else {
            asyncLock = true;
            consumeSafe(purchase);
        }
    }

    /**
     * When the helper is gone it releases the lock directly, because no consume callback will ever
     * arrive; otherwise the lock is released in the consume callback, which also starts the next
     * queued operation.
     */
    private void consumeSafe(Purchase purchase) {
        Log.v(TAG, "consumeSafe: purchase + " + purchase);
        if (mHelper == null) {
            purchasesToConsume.clear();
            asyncLock = false;
        } else {
            Log.v(TAG, "consumeSafe: start consumeAsync");
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.v(TAG, "onConsumeFinished: purchase = " + purchase + " result = " + result);
                    unlockAsync();
                }
            });
        }
    }

    @Override
    public void getProduct(Product.Type type, final OnGotProductListener listener) {
        if (mHelper != null) {
            final List<String> skus = new ArrayList<String>();
            skus.add(ProductUtils.getGooglePurchaseId(type));
            mHelper.queryInventoryAsync(true, skus,
                    new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result,
                                                             Inventory inv) {
                            if (result.isSuccess()) {
                                String sku = skus.get(0);
                                SkuDetails skuDetails = inv.getSkuDetails(sku);
                                Product product = null;
                                if (skuDetails != null) {
                                    product = ProductUtils.createByGooglePurchaseId(sku);
                                    if (product != null) {
                                        product.setPrice(skuDetails.getPrice());
                                        product.setTitle(skuDetails.getTitle());
                                        product.setDescription(skuDetails.getDescription());
                                    }
                                    logDebug("sku details: " + skuDetails);
                                }
                                if (listener != null) {
                                    listener.onGotProduct(product);
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void getProductList(OnGotProductListListener listener) {
        getProductList(null, listener);
    }

    @Override
    public void getProductList(List<Product.Type> types, final OnGotProductListListener listener) {
        if (mHelper != null) {
            List<List<String>> skuGroups;
            if (types == null) {
                skuGroups = getSkuGroups();
            } else {
                skuGroups = getSkuGroups(types);
            }

            new GetSkuDetailsTask(listener).execute(skuGroups);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds a Purchase from the JSON and signature and consumes it; JSON that cannot be parsed
     * is only logged, so nothing is consumed.
     */
    @Override
    public void onProductProvisioned(String data, String signature) {
        try {
            Purchase info = new Purchase(IabHelper.ITEM_TYPE_INAPP, data, signature);
            consume(info);
        } catch (JSONException e) {
            WHPLog.w(TAG, "Error in onProductProvisioned", e);
        }
    }

    @Override
    public void finishIncompletePurchases(OnFinishIncompletePurchasesListener listener) {
        final String operationName = "finishIncompletePurchases";
        if (mAsyncInProgress && mAsyncOperation.equalsIgnoreCase(operationName)) {
            listener.onFinishedIncompletePurchases();
        } else {
            flagStartAsync(operationName);
            incompletePurchaseMethodEnterHandler = new Handler();
            onFinishIncompletePurchasesListener = listener;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Purchase> purchases = new ArrayList<Purchase>();
                    List<List<String>> skuGroups = getSkuGroups();
                    for (List<String> skusForRequest : skuGroups) {
                        Inventory inventory = null;
                        try {
                            // A failed query for one group is logged and skipped, so purchases
                            // from the other groups are still collected.
                            inventory = queryInventory(true, skusForRequest);
                        } catch (IabException e) {
                            WHPLog.e(TAG, "Error in query inventory", e);
                        }
                        if (inventory != null) {
                            for (String sku : skusForRequest) {
                                Purchase purchase = inventory.getPurchase(sku);
                                if (purchase != null) {
                                    logDebug("finishIncompletePurchases: got purchase from google play: " + purchase);
                                    purchases.add(purchase);
                                }
                            }
                        }
                    }
                    logDebug("Incomplete purchases: " + purchases.size());
                    incompletePurchases = purchases;
                    if (purchases.isEmpty()) {
                        flagEndAsync();
                    } else {
                        if (onFinishIncompletePurchasesListener != null) {
                            incompletePurchaseMethodEnterHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onFinishIncompletePurchasesListener.onStartFinishingPurchases();
                                }
                            });
                        }
                        finishIncompletePurchases();
                    }
                }
            }).start();
        }
    }

    /**
     * Returns null instead of throwing when the helper is closed or setup has not finished, and
     * callers treat null as an empty group.
     */
    public synchronized Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        if (mHelper == null || !mIsSetup || !mHelper.mSetupDone) {
            Log.w(TAG, "queryInventory: helper is not set up");
            return null;
        }

        return mHelper.queryInventory(querySkuDetails, moreSkus);
    }

    /**
     * Splits the SKUs of all product types into groups of at most 15. With 40 types the groups
     * hold 15, 15 and 10; with 30 they hold 15 and 15, because a full group is only stored when
     * the next SKU arrives or after the loop.
     */
    private List<List<String>> getSkuGroups() {
        List<String> skus = new ArrayList<String>();
        List<List<String>> skuGroups = new ArrayList<List<String>>();

        for (Product.Type type : Product.Type.values()) {
            if (skus.size() == 15) {
                skuGroups.add(skus);
                skus = new ArrayList<String>();
            }
            skus.add(ProductUtils.getGooglePurchaseId(type));
        }
        skuGroups.add(skus);

        return skuGroups;
    }

    /**
     * Same grouping for a given list; an empty list yields one empty group.
     */
    private List<List<String>> getSkuGroups(List<Product.Type> types) {
        List<String> skus = new ArrayList<String>();
        List<List<String>> skuGroups = new ArrayList<List<String>>();

        for (Product.Type type : types) {
            if (skus.size() == 15) {
                skuGroups.add(skus);
                skus = new ArrayList<String>();
            }
            skus.add(ProductUtils.getGooglePurchaseId(type));
        }
        skuGroups.add(skus);

        return skuGroups;
    }

    /**
     * Each call handles the next stored purchase; the chain continues from onReceiveResult, or
     * directly when a SKU is unknown. When the list is empty the run flag is cleared before
     * onFinishedIncompletePurchases is posted.
     */
    private void finishIncompletePurchases() {
        logDebug("finishIncompletePurchases");
        if (incompletePurchases != null && !incompletePurchases.isEmpty()) {
            final Purchase purchase = incompletePurchases.remove(0);
            finishIncompletePurchase(purchase);
        } else {
            flagEndAsync();
            if (onFinishIncompletePurchasesListener != null) {
                incompletePurchaseMethodEnterHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinishIncompletePurchasesListener.onFinishedIncompletePurchases();
                    }
                });
            }
        }
    }

    /**
     * Picks the service intent by product type, passing the original purchase JSON and signature;
     * gift intents also carry the recipient uid from the payload, and promo intents the photo id.
     * The service replies through the receiver from getReceiver.
     */
    private void finishIncompletePurchase(Purchase purchase) {
        logDebug("finishIncompletePurchases: purchase: " + purchase);
        String sku = purchase.getSku();
        Product product = ProductUtils.createByGooglePurchaseId(sku);
        // An unknown SKU is skipped by moving on to the next purchase, so one stray item doesn't
        // stop the chain.
        if (product == null) {
            finishIncompletePurchases();
        } else {
            Intent intent;
            switch (product.getType()) {
                case GIFT_AWESOME_1_MONTH:
                case GIFT_AWESOME_3_MONTHS:
                case GIFT_AWESOME_6_MONTHS:
                case GIFT_AWESOME_1_YEAR:
                    intent = Intents.getGiftAwesomeIntent(mActivity,
                            getReceiver(),
                            purchase.getOriginalJson(),
                            purchase.getSignature(),
                            Type.GOOGLE_PLAY,
                            getUid(purchase.getDeveloperPayload()));
                    break;

                case ADD_AWESOME_1_MONTH:
                case ADD_AWESOME_3_MONTHS:
                case ADD_AWESOME_6_MONTHS:
                case ADD_AWESOME_1_YEAR:
                    intent = Intents.getAddAwesomeIntent(mActivity,
                            getReceiver(),
                            purchase.getOriginalJson(),
                            purchase.getSignature(),
                            Type.GOOGLE_PLAY);
                    break;

                case PROMO_PHOTO_300:
                case PROMO_PHOTO_1000:
                case PROMO_PHOTO_2000:
                    if (getPhotoId(purchase.getDeveloperPayload()) == -1) {
                        return;
                    }
                    intent = Intents.getPromoBuyIntent(mActivity,
                            getReceiver(),
                            purchase.getOriginalJson(),
                            purchase.getSignature(),
                            getPhotoId(purchase.getDeveloperPayload()));
                    break;

                case ADD_CHARGES_3:
                case ADD_CHARGES_10:
                case ADD_CHARGES_20:
                case ADD_CHARGES_30:
                case ADD_CHARGES_50:
                case FILTER_MOJITO:
                case FILTER_FIBRE:
                case FILTER_FIERY:
                case FILTER_HOLLA:
                case FILTER_JANGO:
                case FILTER_MARINE:
                case FILTER_MILD:
                case FILTER_SUNDAY:
                case FILTER_VIOLA:
                case FILTER_PINECONE:
                case FILTER_SUNFALL:
                case FILTER_LEAFLESS:
                case FILTER_RAINCOAT:
                case LAYOUT_COMIC:
                case LAYOUT_DRAMA:
                case LAYOUT_HIPSTER:
                case LAYOUT_LETTER:
                case LAYOUT_NEWS:
                case LAYOUT_QUOTE:
                case LAYOUT_ZEN:
                    intent = Intents.getPurchaseBuyIntent(mActivity,
                            getReceiver(),
                            purchase.getOriginalJson(),
                            purchase.getSignature());
                    break;

                // Reached for any type that none of the cases above lists.
                default:
                    throw new UnsupportedOperationException("Unsupported product type: " + product.getType());
            }

            mActivity.startService(intent);
        }
    }

    /**
     * A new receiver for each request, delivering on the main-looper handler and forwarding to
     * onReceiveResult.
     */
    private DetachableResultsReceiver getReceiver() {
        DetachableResultsReceiver receiver = new DetachableResultsReceiver(handler);
        receiver.setListenerInHandlerThread(new DetachableResultsReceiver.OnReceiveResultListener() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                GoogleBilling.this.onReceiveResult(resultCode, resultData);
            }
        });
        return receiver;
    }

    /**
     * Only request types 105, 106, 108 and 114 are handled here; others are ignored and do not
     * continue the chain.
     */
    private void onReceiveResult(int resultCode, Bundle resultData) {
        int requestType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
        switch (requestType) {
            case 105:
            case 106:
            case 108:
            case 114:
                // Because && binds tighter than ||, this reads as 3, or 2 with both the
                // API_AccessViolation code and the duplicate receipt info. Code 3 is logged as
                // STATUS_FINISHED and code 2 as STATUS_ERROR, and in either accepted case the
                // purchase is consumed.
                if (resultCode == 3
                        || resultCode == 2 && "API_AccessViolation"
                        .equalsIgnoreCase(resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE"))
                        && "duplicate receipt"
                        .equalsIgnoreCase(resultData.getString("com.pelnonex.service.EXTRA_ERROR_INFO"))) {
                    String data = resultData.getString("com.pelnonex.EXTRA_DATA");
                    String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");

                    if (resultCode == 3) {
                        Log.v(TAG, "onReceiveResult: resultCode = STATUS_FINISHED");
                    } else {
                        Log.v(TAG, "onReceiveResult: resultCode = STATUS_ERROR, code : API_AccessViolation; info: duplicate receipt");
                    }

                    logDebug("onReceiveResult: data: " + data);
                    onProductProvisioned(data, signature);

                } else if (resultCode == 2) {
                    Log.w(TAG, "onReceiveResult: error: code: " + resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE")
                            + " info: " + resultData.getString("com.pelnonex.service.EXTRA_ERROR_INFO"));
                }
                // Runs for every handled request type, so the chain moves on whether or not the
                // purchase was consumed.
                finishIncompletePurchases();
                break;
        }
    }

    /**
     * Returns at once without building the key when a debugger is attached. Otherwise each of the
     * first characters is picked from the about_user string at the index given by XOR of a decoded
     * byte and the settings_news byte at the same place; seven of them are spliced into fixed
     * text, and the signature-derived tail is appended last.
     */
    private String getKey() {
        if (Debug.isDebuggerConnected()) {
            return "";
        }

        // Simple obfuscation that way we don't have to keep the key in plain text in the code.
        String letters = mActivity.getResources().getString(R.string.about_user);
        String key = mActivity.getResources().getString(R.string.settings_news);
        String stars = "R211eyB7bXR0aW5ncw==";

        String result = null;
        try {
            byte[] starBytes = Base64.decode(stars);
            byte[] modulesBytes = key.getBytes();
            StringBuilder starInst = new StringBuilder();
            // The result must hold at least seven characters, since positions 0 to 6 are read
            // below.
            for (int i = 0; i < starBytes.length && i < letters.length(); i++) {
                starInst.append(letters.charAt(starBytes[i] ^ modulesBytes[i]));
            }
            result = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlJx9Q7R9R+y4HS5r3IEdo+nmdb5"
                    + "pG95yIOM2D" + starInst.charAt(0) + "v5187w" + starInst.charAt(1)
                    + "PRHv7FSMvF5PJZTX9X+X6hh" + "5kjme4cG56neEbI3fg5aim/JJlH5vMBdz+dTV0VBrP2UNT0Bg48"
                    + "MSW" + starInst.charAt(2) + "6SBVJpbwcfHVxqekAWl" + starInst.charAt(3) + "4HGKJqZLzuhZJVVK"
                    + "xJhF8ed/1mCuBo9ysikoOdFZmVdBwaWQ6q5uMQne84Ov3oJwLjotC" + starInst.charAt(4) + "x/FDAIy"
                    + "/qH1+zujtpXRDaUHXaGXFq1Zx2P4wCIp7ec9TBJ0Stp0Sz+Y2WgDZf3+gjPJjSt8GmwWy"
                    + starInst.charAt(5) + "YiW" + starInst.charAt(6) + "FcIuA" + getLastPartOfKey();
        } catch (Base64DecoderException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Joins the text form of every signing signature and XORs the decoded constant with those
     * bytes, cycling them. With 20 signature bytes, output byte 20 uses signature byte 0 again and
     * byte 21 uses byte 1. No signatures or a failed decode give an empty tail.
     */
    private String getLastPartOfKey() {
        Signature[] sigs = new Signature[0];
        try {
            PackageInfo packageInfo = mActivity
                    .getPackageManager()
                    .getPackageInfo(mActivity.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            sigs = packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StringBuilder signatureString = new StringBuilder();
        for (Signature sig : sigs) {
            signatureString.append(sig.toCharsString());
        }
        byte[] bytes = signatureString.toString().getBytes();

        if (bytes.length == 0) {
            return "";
        }

        byte[] ends = null;
        try {
            ends = Base64.decode(PRIVATE_KEY_RELEASE);
        } catch (Base64DecoderException e) {
            e.printStackTrace();
        }

        if (ends == null) {
            return "";
        } else {
            int j = 0;
            byte[] result = new byte[ends.length];
            for (int i = 0; i < ends.length; i++, j++) {
                if (j >= bytes.length) {
                    j = 0;
                }
                result[i] = (byte) (ends[i] ^ bytes[j]);
            }
            return new String(result);
        }
    }

    /**
     * Allows only one named operation at a time and throws if one is already running.
     */
    void flagStartAsync(String operation) {
        if (mAsyncInProgress)
            throw new IllegalStateException("Can't start async operation ("
                    + operation + ") because another async operation("
                    + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the operation name as well, so a later call to finishIncompletePurchases is no longer
     * answered immediately.
     */
    void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Writes only when mDebugLog is true.
     */
    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Clears the lock before running the next operation, because that operation's purchase or
     * consume checks the lock and takes it again. Only one queued item runs per unlock, and the
     * others wait for its own completion.
     */
    private void unlockAsync() {
        asyncLock = false;
        Runnable operation = mOperations.poll();
        if (operation != null) {
            operation.run();
        }
    }

    /**
     * Runs one inventory query per SKU group and builds Products from the returned SKU details.
     * SKUs with no details or no matching Product are left out, and a failed group adds nothing.
     */
    private class GetSkuDetailsTask extends AsyncTask<List<List<String>>, Void, List<Product>> {

        private OnGotProductListListener listener;

        public GetSkuDetailsTask(OnGotProductListListener listener) {
            this.listener = listener;
        }

        @Override
        protected List<Product> doInBackground(List<List<String>>... params) {
            List<List<String>> skuGroups = params[0];
            List<Product> products = new ArrayList<Product>();
            for (List<String> group : skuGroups) {
                Inventory inventory = null;
                try {
                    inventory = queryInventory(true, group);
                } catch (IabException e) {
                    WHPLog.e(TAG, "Error in query inventory", e);
                }
                if (inventory != null) {
                    for (String sku : group) {
                        SkuDetails skuDetails = inventory.getSkuDetails(sku);
                        if (skuDetails != null) {
                            Product product = ProductUtils.createByGooglePurchaseId(sku);
                            if (product != null) {
                                product.setPrice(skuDetails.getPrice());
                                product.setTitle(skuDetails.getTitle());
                                product.setDescription(skuDetails.getDescription());
                                products.add(product);
                            }
                            logDebug("sku details: " + skuDetails);
                        }
                    }
                }
            }

            return products;
        }

        @Override
        protected void onPostExecute(List<Product> products) {
            if (products != null && listener != null) {
                listener.onGotProductList(products);
            }
        }
    }

}
