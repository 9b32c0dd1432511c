/*
 * Runs a translucent activity that handles in-app links and, through a web view, the fragments of
 * banner pages, and can drive an effect purchase. Links whose scheme matches "pelnonex" are passed
 * to UrlInterceptions; any other URL from the extra loads in a WebView, whose finished-page
 * fragment may open another screen or close the activity. A purchase goes from buyEffect through
 * the dialog to onBuyEffect and billing.purchase, then to a service whose results come back
 * through registrationListener into onReceiveResult. The retry fields, the progress dialog and the
 * back-button lock are shared between the purchase callback and the result handler.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnonex.Intents;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.billing.Billing;
import com.pelnonex.billing.BillingFactory;
import com.pelnonex.billing.OnGotProductListListener;
import com.pelnonex.billing.OnPurchaseListener;
import com.pelnonex.billing.OnSetupFinishedListener;
import com.pelnonex.billing.Product;
import com.pelnonex.billing.ProductUtils;
import com.pelnonex.billing.SetupBillingObserver;
import com.pelnonex.billing.util.GoogleBilling;
import com.pelnonex.billing.util.IabResult;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.dialogs.EffectBuyCardDialog;
import com.pelnonex.processing.PhotoEffect;
import com.pelnonex.processing.PhotoEffectUtils;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.utils.UrlInterceptions;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BannerWebPageActivity extends Activity {
    private static final String TAG = "whp.BannerWebPageActivity";

    /**
     * Each purchase retry adds INCREASE_DELAY to repeatDelay, and retries are only scheduled
     * within REPEAT_TIMEOUT (five minutes) of firstAttemptTime.
     */
    private static final long INCREASE_DELAY = 500L;
    private static final long REPEAT_TIMEOUT = (1000L * 60 * 5);

    public static final String URL = "page";

    private Billing billing;
    /**
     * Replaced with a new receiver on every getReceiver call, so the field always holds the
     * receiver from the latest service request.
     */
    private DetachableResultsReceiver serviceReceiver = new DetachableResultsReceiver(new Handler());
    /**
     * Callbacks waiting for billing setup; setupBilling notifies them once setup succeeds.
     */
    private HashSet<SetupBillingObserver> setupBillingObservers = new HashSet<SetupBillingObserver>();
    private Dialog purchaseProgressDialog;
    /**
     * Set while a purchase is confirmed with the service, so Back cannot close the activity until
     * a request type 108 result clears it.
     */
    private boolean isBackButtonLocked;
    private EffectBuyCardDialog effectBuyCardDialog;
    /**
     * True when the activity was started with intent data; Back and dialog dismissal then call
     * finish directly.
     */
    private boolean fromOuterBrowser = false;
    private Handler handler;
    /**
     * Reset to zero when a purchase succeeds; it is the delay for the next retry and grows by
     * INCREASE_DELAY each time a retry runs.
     */
    private long repeatDelay;
    private long firstAttemptTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Used only to post delayed purchase retries on the thread that creates the activity.
        handler = new Handler();
        super.onCreate(savedInstanceState);

        // Asks the service at once for this user's purchases; a request type 107 result with code
        // 3 unlocks the matching effects.
        startService(Intents.getPurchaseMyIntent(getApplicationContext(), getReceiver()));

        billing = BillingFactory.createBilling(this, new OnSetupFinishedListener() {

            @Override
            public void onSetupFinished(boolean isSuccess) {
                // The null check skips product loading when billing has already been cleared, for
                // example by onDestroy.
                if (isSuccess && billing != null) {
                    setupBilling();
                } else {
                    Log.w(TAG, "Billing setup was unsuccessful");
                }
            }
        });

        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        // Must come before setContentView, which both branches below call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getIntent().getData() == null) {
            String url = getIntent().getStringExtra(URL);

            // A handled custom-scheme link needs no page, so the activity closes; any other URL is
            // shown in the web view.
            if (handleUrl(url)) {
                finish();
            } else {
                setupWebView();
            }
        } else { // called from browser
            fromOuterBrowser = true;
            // A transparent view keeps the activity invisible for the moment before finish takes
            // effect.
            View view = new View(getApplicationContext());
            view.setBackgroundColor(Color.TRANSPARENT);
            setContentView(view);
            handleUrl(getIntent().getData().toString());
            finish();
        }
    }

    @Override
    protected void onStart() {
        Flurry.onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        Flurry.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billing != null) {
            billing.close();
            billing = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While a purchase is being confirmed, Back is ignored entirely.
        if (!isBackButtonLocked) {
            if (fromOuterBrowser) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    private void setupBilling() {
        List<Product.Type> types = PhotoEffectUtils.getProductTypeList();
        // Store titles, descriptions and prices are copied onto the local effects when the list
        // arrives.
        billing.getProductList(types, new OnGotProductListListener() {

            @Override
            public void onGotProductList(List<Product> list) {
                updateProductList(list);
            }
        });

        // Observers are notified only after the product list has been requested.
        for (SetupBillingObserver observer : setupBillingObservers) {
            observer.onBillingSetup();
        }
    }

    private void setupWebView() {
        WebView webView = new WebView(this);
        setContentView(webView);
        // Hide window background
        getWindow().setBackgroundDrawable(null);
        String url = getIntent().getStringExtra(URL);

        // JavaScript is enabled for banner pages, and the wide viewport with overview mode fits
        // the page to the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading links that UrlInterceptions
                // handled; all other links load in place.
                return handleUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // find hash tag
                URI uri = URI.create(url);
                // Only pages whose URL has a non-empty fragment are checked; URI.create throws
                // IllegalArgumentException for a string that is not a valid URI.
                if (!TextUtils.isEmpty(uri.getFragment())) {
                    handleHashTag(uri);
                }
            }
        });
        webView.loadUrl(url);
    }

    private boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        String protocol = uri.getScheme();
        boolean handled = false;
        // equalsIgnoreCase on the constant returns false for a null scheme, so a link without a
        // scheme is reported as not handled.
        if ("pelnonex".equalsIgnoreCase(protocol)) {
            handled = UrlInterceptions.handleUrl(this, uri);
        }
        return handled;
    }

    /**
     * Returns the first run of digits, e.g. "story/42/x" gives "42"; if the string has no digits,
     * group throws IllegalStateException.
     */
    private String getId(String string) {
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(string);
        m.find();
        return m.group();
    }

    /**
     * Returns the first run of characters that are outside the negated class; with no such run,
     * group throws IllegalStateException.
     */
    private String getPart(String string) {
        Pattern p = Pattern.compile("[^\\x2f\\s]+");
        Matcher m = p.matcher(string);
        m.find();
        return m.group();
    }

    private void handleHashTag(URI uri) {
        String fragment = uri.getFragment();
        // Checks run in this order and only the first match acts; for ids the text after the last
        // '=' is parsed, e.g. "show_story=42" opens story 42, and a non-numeric id throws
        // NumberFormatException.
        if (fragment.contains("show_story=")) {
            String idString = fragment.substring(fragment.lastIndexOf('=') + 1);
            Intent i = Intents.showStoryIntent(this.getApplicationContext(), Integer.parseInt(idString));
            startActivity(i);
            finish();
        } else if (fragment.contains("show_user=")) {
            String idString = fragment.substring(fragment.lastIndexOf('=') + 1);
            Intent i = Intents.showProfileIntent(getApplicationContext(), Integer.parseInt(idString));
            startActivity(i);
            finish();
        } else if (fragment.contains("show_photo=")) {
            String idString = fragment.substring(fragment.lastIndexOf('=') + 1);
            Intent i = Intents.showPhotoViewByIdIntent(getApplicationContext(), Integer.parseInt(idString));
            startActivity(i);
            finish();
        } else if (fragment.contains("open_url=")) {
            int pos = fragment.indexOf("open_url=");
            String urlExt = fragment.substring(pos + 9); // length of open_url=
            Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlExt));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(i);
            finish();
        } else if (fragment.contains("show_awesome_settings")) {
            Intent i = new Intent(getApplicationContext(), AwesomeSettingsActivity.class);
            startActivity(i);
            finish();
        } else if (fragment.contains("close")) {
            finish();
        }
    }

    private void updateProductList(List<Product> products) {
        // For each store product, its title, description and price are written onto the product
        // held by the matching local effect.
        for (Product product : products) {
            PhotoEffect eff = PhotoEffectUtils.getProcessingByProduct(product);
            Product effProduct = eff.getProduct();
            effProduct.setTitle(product.getTitle());
            effProduct.setDescription(product.getDescription());
            effProduct.setPrice(product.getPrice());
        }
    }

    private void onUpdateProductStates(ArrayList<String> purchaseIds) {
        // Unlocks every effect whose purchase id maps to a product and an effect, then refreshes
        // an open buy dialog so it shows the new states.
        for (String purchaseId : purchaseIds) {
            Product product = ProductUtils.createByGooglePurchaseId(purchaseId);
            if (product != null) {
                PhotoEffect photoEffect = PhotoEffectUtils.getProcessingByProduct(product);
                if (photoEffect != null) {
                    photoEffect.setLocked(false);
                }
            }
        }

        if (effectBuyCardDialog != null) {
            effectBuyCardDialog.updateProductList();
        }
    }

    private void onEffectSelect(final String idFromServer) {
        // If billing is not ready, the request is parked as an observer and replayed when
        // setupBilling runs.
        if (billing != null && billing.isSetup()) {
            buyEffect(idFromServer);
        } else {
            Log.w(TAG, "onEffectSelect: billing is not set");
            SetupBillingObserver observer = new SetupBillingObserver() {

                @Override
                public void onBillingSetup() {
                    // The observer removes itself before retrying, so it fires at most once.
                    setupBillingObservers.remove(this);
                    onEffectSelect(idFromServer);
                }
            };
            setupBillingObservers.add(observer);
        }
    }

    private void buyEffect(String idFromServer) {
        // Maps the server's public id to a local effect and opens its buy dialog with the effect's
        // inner id.
        PhotoEffect effect = PhotoEffectUtils.getEffectByPublicId(idFromServer);
        Log.v(TAG, "buyEffect: open filter dialog: effect: " + effect.getProduct().getType() + " is " + (effect.isLocked() ? "locked" : "unlocked"));

        int innerId = effect.getId();
        effectBuyCardDialog = new EffectBuyCardDialog(this, innerId, true, new EffectBuyCardDialog.ProcessingPurchaseListener() {

            @Override
            public void buyProcessing(PhotoEffect effect) {
                onBuyEffect(effect);
            }
        });
        effectBuyCardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                // Clearing the field stops onUpdateProductStates from refreshing a dialog that is
                // already closed.
                effectBuyCardDialog = null;
                if (fromOuterBrowser) {
                    finish();
                }
            }
        });
        effectBuyCardDialog.setSliding(false);
        effectBuyCardDialog.show();
    }

    private void onBuyEffect(PhotoEffect effect) {
        OnPurchaseListener listener = new OnPurchaseListener() {

            @Override
            public void onPurchase(IabResult result, String orderId, String signature) {
                // A purchase result that is null or unsuccessful only logs; a success shows a
                // locked progress dialog and sends the order id and signature to the service for
                // confirmation.
                if (result == null || !result.isSuccess()) {
                    Log.v(TAG, "onPurchase fail");
                } else {
                    Log.v(TAG, "onPurchase success");
                    purchaseProgressDialog = Dialogs.getLockedProgressDialog(BannerWebPageActivity.this);
                    purchaseProgressDialog.show();
                    isBackButtonLocked = true;
                    // Resets the retry schedule so the first retry of this purchase runs without
                    // delay and the five-minute window starts now.
                    repeatDelay = 0;
                    firstAttemptTime = System.currentTimeMillis();

                    final Intent purchaseBuyIntent = Intents.getPurchaseBuyIntent(getApplicationContext(),
                            getReceiver(), orderId, signature);
                    startService(purchaseBuyIntent);
                }
            }
        };

        billing.purchase(effect.getProduct(), listener);
    }

    /**
     * Returns a DetachableResultReceiver for sharing with Service.
     * 
     * @return DetachableResultReceiver to share with Service
     */
    public DetachableResultsReceiver getReceiver() {
        // The null check only logs; a new receiver with a null handler is created and wired to
        // registrationListener on every call.
        if (serviceReceiver == null)
            Log.d(TAG, "servicereceiver was null");
        serviceReceiver = new DetachableResultsReceiver(null);
        serviceReceiver.setListener(registrationListener);
        return serviceReceiver;
    }

    /**
     * Drops results once the activity is finishing, substitutes an empty Bundle for null data, and
     * forwards to onReceiveResult on the UI thread.
     */
    private final DetachableResultsReceiver.OnReceiveResultListener registrationListener = new DetachableResultsReceiver.OnReceiveResultListener() {

        @Override
        public void onReceiveResult(final int resultCode, Bundle resultData) {
            if (isFinishing()) {
                return;
            }
            Bundle cres = resultData;
            if (resultData == null) {
                Log.e(getClass().getName(), "result data was null");
                cres = new Bundle();
            }
            // Results may arrive off the main thread, and onReceiveResult touches dialogs, so they
            // are moved to the UI thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                final Bundle finalBundle = cres;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        BannerWebPageActivity.this.onReceiveResult(resultCode, finalBundle);
                    }
                });
            } else {
                BannerWebPageActivity.this.onReceiveResult(resultCode, cres);
            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "activity result. requestCode = " + requestCode + " resultCode = " + resultCode);
        // Google Play billing gets the first chance at the result; if it consumes it, the
        // superclass is not called.
        if (billing != null && billing.getType() == Billing.Type.GOOGLE_PLAY && billing.isSetup()) {
            if (((GoogleBilling) billing).handleActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onReceiveResult(final int resultCode, Bundle resultData) {
        Log.d(TAG, "onReceiveResult: resultCode=" + resultCode);
        if (resultData == null) {
            Log.e(getClass().getName(), "result data was null");
            return;
        }
        // The request type in the bundle chooses the branch; bundles of other types are ignored.
        int requestType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
        // Request type 108 confirms a purchase: the progress dialog closes and Back is unlocked,
        // whatever the result code.
        if (requestType == 108) {
            if (purchaseProgressDialog != null) {
                purchaseProgressDialog.dismiss();
                purchaseProgressDialog = null;
            }
            isBackButtonLocked = false;
            // Result code 3 passes the data and signature to billing as provisioned and unlocks
            // the matching effect; code 2 is an error.
            if (resultCode == 3) {
                Log.v(TAG, "request purchase buy success finished");
                if (billing != null) {
                    String data = resultData.getString("com.pelnonex.EXTRA_DATA");
                    String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");
                    billing.onProductProvisioned(data, signature);
                }
                String purchaseId = resultData.getString("com.pelnonex.EXTRA_PURCHASE");
                Product product = ProductUtils.createByGooglePurchaseId(purchaseId);
                if (product != null) {

                    PhotoEffect processing = PhotoEffectUtils.getProcessingByProduct(product);
                    if (processing != null) {
                        Log.v(TAG, "filter " + processing.getProduct().getGooglePurchaseId() + " was purchased");
                        processing.setLocked(false);
                    }
                }
            } else if (resultCode == 2) {
                Log.v(TAG, "request purchase buy - error");
                String errorCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
                String errorInfo = resultData.getString("com.pelnonex.service.EXTRA_ERROR_INFO");

                final String data = resultData.getString("com.pelnonex.EXTRA_DATA");
                final String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");

                // A duplicate receipt counts as already provisioned; other AccessViolation or
                // AlreadyInUse errors are only logged; any other error is retried.
                if ("API_AccessViolation".equalsIgnoreCase(errorCode)
                        && "duplicate receipt".equalsIgnoreCase(errorInfo)) {
                    billing.onProductProvisioned(data, signature);
                } else if ("API_AccessViolation".equalsIgnoreCase(errorCode)
                        || "API_AlreadyInUse".equalsIgnoreCase(errorCode)) {
                    Log.w(TAG, "request purchase buy - error: code = " + errorCode  + " info = " + errorInfo);
                } else {
                    // need repeat !
                    if (firstAttemptTime + REPEAT_TIMEOUT > System.currentTimeMillis() + repeatDelay) {
                        // A retry is scheduled only while firstAttemptTime + REPEAT_TIMEOUT > now
                        // + repeatDelay; delays run 0, 500, 1000 ms and so on, because each posted
                        // run adds INCREASE_DELAY only after it was scheduled.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    // Each retry sends the original data and signature again
                                    // through a new receiver, so its result comes back here.
                                    repeatDelay += INCREASE_DELAY;
                                    final Intent purchaseBuyIntent = Intents.getPurchaseBuyIntent(getApplicationContext(), getReceiver(), data,
                                            signature);
                                    startService(purchaseBuyIntent);
                                }
                            }
                        }, repeatDelay);
                    }
                }

            }
        } else if (requestType == 107) {
            // Request type 107 with code 3 carries the list of owned purchase ids, which unlocks
            // those effects.
            if (resultCode == 3) {
                ArrayList<String> purchaseIds = resultData.getStringArrayList("com.pelnonex.EXTRA_PURCHASE_LIST");
                onUpdateProductStates(purchaseIds);
            }
        }
    }
}
