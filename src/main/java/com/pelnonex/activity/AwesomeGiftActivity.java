/*
 * Lets the user buy a gift subscription for another user. The recipient comes from a parcelable
 * extra, or is fetched by uid from the service. setupBilling asks billing for four gift products,
 * and updateProductList sorts them by length and adds one clickable row for each. A click buys the
 * product unless the recipient already has it, then sends the purchase data and signature to the
 * service behind a locked progress dialog. onReceiveResult either provisions the product and
 * refreshes the recipient, consumes a duplicate receipt, or retries the service call with a
 * growing delay within a five-minute window.
 */
package com.pelnonex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.DisplayUtils;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.billing.Billing;
import com.pelnonex.billing.OnGotProductListListener;
import com.pelnonex.billing.OnPurchaseListener;
import com.pelnonex.billing.Product;
import com.pelnonex.billing.Product.Type;
import com.pelnonex.billing.util.GoogleBilling;
import com.pelnonex.billing.util.IabResult;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.plurals.PluralResources;
import com.pelnonex.service.data.UserObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AwesomeGiftActivity extends MenuBaseActivity {

	private static final String TAG = "who.AwesomeGiftActivity";
	/**
	 * Shown from a successful purchase until the service answers the gift request; null otherwise.
	 */
	private Dialog purchaseProgressDialog = null;

    UserObject userObject;
    private CacheableImageView ivAvatar;
	private ImageLoader imageLoader;
	LinearLayout llPlans;
	private Handler handler;
	/**
	 * Wait before the next retry of the gift request. It is reset to 0 on each purchase and grows
	 * by INCREASE_DELAY each time a retry runs.
	 */
	private long repeatDelay;
	/**
	 * Time of the first service call for the current purchase; retries stop once REPEAT_TIMEOUT
	 * has passed since then.
	 */
	private long firstAttemptTime;
	private static final long INCREASE_DELAY = 500;
	/**
	 * 1000 * 5 * 60 = 300000 ms, which is five minutes.
	 */
	private static final long REPEAT_TIMEOUT = 1000 * 5 * 60;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		enableCameraButton = false;
		imageLoader = ImageLoader.getWrappedInstance(this);
		handler = new Handler();

		lockFinishIncompletePurchases = true;
        super.onCreate(savedInstanceState);
        
        setLabel(Storage.instance.getString(R.string.awesome_title));
        setContentView(inflater.inflate(R.layout.awsome_gift, null));
        // Set header
		TextView tvUserName = (TextView) findViewById(R.id.tvUserName);
	    tvUserName.setTypeface(Storage.instance.getTypefaceHelveticaBold());
        userObject = getIntent().getParcelableExtra("com.pelnonex.service.EXTRA_USER_OBJECT");
		ivAvatar = (CacheableImageView) findViewById(R.id.ivAvatar);
		// Without a user object the recipient is loaded by uid, and the reply is handled in the
		// user-info branch of onReceiveResult.
		if (userObject== null) {
			long uid = getIntent().getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
			if (uid == -1){
				finish();
			}
			startService(Intents.getUserInfoIntent(this, getReceiver(), uid));
		} else {
	        tvUserName.setText(userObject.name);
			// A recipient without a photo passes a null URL to the image loader.
			String photoUrl = userObject.photo != null ? userObject.photo.getPhotoUrl() : null;
			imageLoader.loadImage(photoUrl, ivAvatar, Storage.instance.bigImageLoadingOptions);
		}
	
        llPlans = (LinearLayout) findViewById(R.id.llChooseS);
        
        TextView tvCHeader = (TextView) findViewById(R.id.tvChooseSHeader);
        tvCHeader.setText(R.string.awesome_gift_how_generous, TextView.BufferType.SPANNABLE);
        // The header text was set as SPANNABLE, which setColor needs so it can colour the
        // highlight phrase.
        setColor(tvCHeader, Storage.instance.getString(R.string.awesome_gift_how_generous_highlighting), getResources().getColor(R.color.awesome_1_color));
        
    }

	@Override
	protected void onResume() {
		super.onResume();
		imageLoader.restoreImageViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Called after finish so the closing uses the slide animations.
		overridePendingTransition(R.anim.slide_in_left_parent, R.anim.slide_out_right_parent);
	}

	@Override
	protected void setupBilling() {
		super.setupBilling();
		// The order of types here does not matter, because updateProductList sorts the returned
		// products.
		List<Type> types = new ArrayList<Type>();
		types.add(Type.GIFT_AWESOME_3_MONTHS);
		types.add(Type.GIFT_AWESOME_1_MONTH);
		types.add(Type.GIFT_AWESOME_6_MONTHS);
		types.add(Type.GIFT_AWESOME_1_YEAR);

		billing.getProductList(types, new OnGotProductListListener() {

			@Override
			public void onGotProductList(List<Product> products) {
				updateProductList(products);
			}
		});
    }
	
	private void updateProductList(List<Product> products) {
		OnClickListener giftClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check uses the recipient's current object, which is refreshed after each
				// provisioned gift.
				if (userObject.isAwesome()) {
					Dialogs.getAwesomeAleradyDialog(AwesomeGiftActivity.this).show();
				} else {
					// The product was stored as the row's tag in addRow.
					Product product = (Product) v.getTag();
					billing.purchase(product, new OnPurchaseListener() {

						@Override
						public void onPurchase(IabResult result, String data, String signature) {
							// Only a successful billing result reaches the service; any other
							// result does nothing here.
							if (result != null && result.isSuccess()) {
								purchaseProgressDialog = Dialogs.getLockedProgressDialog(AwesomeGiftActivity.this);
								purchaseProgressDialog.show();
								// Back stays locked until the gift request's reply arrives in
								// onReceiveResult.
								isBackButtonLocked = true;
								repeatDelay = 0;
								firstAttemptTime = System.currentTimeMillis();
								Intent intent = Intents.getGiftAwesomeIntent(getApplicationContext(), getReceiver(), data, signature, billing.getType(), userObject.id);
								startService(intent);
							}
						}
					});
				}
			}
		};

		// Sort keys order products from shortest to longest. For example, 1 month (0) comes before
		// 3 months (1), then 6 months (2), then 1 year (3).
		final HashMap<Type, Integer> sortMap = new HashMap<Product.Type, Integer>();
		sortMap.put(Type.GIFT_AWESOME_1_MONTH, 0);
		sortMap.put(Type.GIFT_AWESOME_3_MONTHS, 1);
		sortMap.put(Type.GIFT_AWESOME_6_MONTHS, 2);
		sortMap.put(Type.GIFT_AWESOME_1_YEAR, 3);
		Collections.sort(products, new Comparator<Product>() {

			@Override
			public int compare(Product lhs, Product rhs) {
				return sortMap.get(lhs.getType()) - sortMap.get(rhs.getType());
			}
		});

		// Construction may throw; both exceptions are only logged.
		PluralResources pluralResources = null;
		try {
			pluralResources = new PluralResources(getResources());
		} catch (SecurityException e) {
			WHPLog.w(TAG, "", e);
		} catch (NoSuchMethodException e) {
			WHPLog.w(TAG, "", e);
		}
		for (Product product : products) {
			addRow(llPlans, product, giftClickListener, pluralResources);

		}

	}

	/**
	 * Each product adds a 1-pixel divider followed by a 44dp clickable text row.
	 */
	private void addRow(LinearLayout llPlans, Product product, OnClickListener planClickListener, PluralResources pluralResources) {
		View delim = new View(this);
		delim.setBackgroundColor(getResources().getColor(R.color.grey_unselected_page));
		delim.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		llPlans.addView(delim);

		TextView tView = new TextView(this);
		tView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) DisplayUtils.instance.dpToPx(44)));
		tView.setGravity(Gravity.CENTER);
		tView.setOnClickListener(planClickListener);
		tView.setTypeface(Storage.instance.getTypefaceHelvetica());
		tView.setTextColor(getResources().getColor(R.color.awsome_caption_text));
		tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);

		// The product count both picks the plural form and fills its format argument, giving
		// "<count text> - <price>".
		tView.setText(pluralResources.getQuantityString(R.plurals.awesome_month_plural, product.getCount(), product.getCount()) + " - " + product.getPrice(),
				TextView.BufferType.SPANNABLE);
		setColor(tView, product.getPrice(), getResources().getColor(R.color.awesome_blue_text));
		tView.setTag(product);

		llPlans.addView(tView);
	}

	/**
	 * The view's text must have been set with BufferType.SPANNABLE. Only the first occurrence of
	 * subtext is coloured; for "3 months - $5" and "$5", indexOf gives 11 and the span covers 11
	 * to 13.
	 */
	private void setColor(TextView view, String subtext, int color) {
		Spannable spannable = (Spannable) view.getText();
		int index = spannable.toString().indexOf(subtext);
		spannable.setSpan(new ForegroundColorSpan(color), index, index + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are offered to GoogleBilling only when Google Play billing is set up; anything
		// it does not consume goes to the parent.
		if (billing != null && billing.getType() == Billing.Type.GOOGLE_PLAY && billing.isSetup()) {
			GoogleBilling googleBilling = (GoogleBilling) billing;
			if (!googleBilling.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		int request = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
		// 37: user info request, 106: gift awesome request; 3: success, 2: error
		if (request == 37) {
			if (resultCode == 3) {
				// The fetched recipient is read from Storage, not from the result bundle.
				userObject = Storage.instance.getLastUserObject();
				TextView tvUserName = (TextView) findViewById(R.id.tvUserName);
				tvUserName.setText(userObject.name);
				String photoUrl = userObject.photo != null ? userObject.photo.getPhotoUrl() : null;
				imageLoader.loadImage(photoUrl, ivAvatar, Storage.instance.bigImageLoadingOptions);
			}
		}if (request == 106) {
			// The dialog is dismissed and back unlocked on any reply to the gift request, before
			// the result code is checked, so retries run without the dialog.
			if (purchaseProgressDialog != null) {
				purchaseProgressDialog.dismiss();
				purchaseProgressDialog = null;
			}
			isBackButtonLocked = false;
			if (resultCode == 3) {
				if (billing != null) {
					String data = resultData.getString("com.pelnonex.EXTRA_DATA");
					String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");
					// The purchase is reported as provisioned only after the service accepted it.
					// The recipient is then reloaded through the user-info request.
					billing.onProductProvisioned(data, signature);
				}				
				startService(Intents.getUserInfoIntent(this, getReceiver(), userObject.id));
			} else if (resultCode == 2) {
				String errorCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
				String errorInfo = resultData.getString("com.pelnonex.service.EXTRA_ERROR_INFO");
				String data = resultData.getString("com.pelnonex.EXTRA_DATA");
				String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");
				
				// A duplicate receipt means the gift was already granted, so the purchase is
				// consumed and no retry follows.
				if ("API_AccessViolation".equalsIgnoreCase(errorCode)
						&& "duplicate receipt".equalsIgnoreCase(errorInfo)) {
					//consume
					if (billing != null) {
						billing.onProductProvisioned(data, signature);
					}
					return;
				}
				
				// Every error except API_AlreadyInUse is retried.
				if (! "API_AlreadyInUse".equalsIgnoreCase(errorCode)) {
					//REPEAT REQUEST
					if (firstAttemptTime + REPEAT_TIMEOUT > System.currentTimeMillis() + repeatDelay) {
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								// No retry is sent once the activity is finishing. Retries always
								// send the GOOGLE_PLAY billing type.
								if (! isFinishing()) {
									repeatDelay += INCREASE_DELAY;
									
									Intent intent = Intents.getGiftAwesomeIntent(getApplicationContext(), getReceiver(), data, signature, Billing.Type.GOOGLE_PLAY, userObject.id);
									startService(intent);
								}
							}
						}, repeatDelay);					
					}
				}
				
				// Error replies to the gift request return here without reaching the base handler.
				return;
			}
		}
		// Reached by all other request types, by user-info replies and by successful gift replies.
		super.onReceiveResult(resultCode, resultData);
	}

	private void showPurchaseFinishedDialog(boolean isSuccess) {
		// Builds a bare alert whose message says only success or fail.
		AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage("Purchase  " + (isSuccess ? "success" : "fail")).create();
		alertDialog.show();
	}
}
