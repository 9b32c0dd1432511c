/*
 * Shows the packs of charges a user can buy and runs the purchase of one. setupBilling asks the
 * billing layer for five charge products. When they arrive, updateProductList merges stored sale
 * values into them, sorts them and rebuilds one clickable row per product. A tapped row starts a
 * billing purchase. A successful purchase locks the screen behind a progress dialog and sends the
 * receipt to a service. onReceiveResult then either marks the product provisioned or resends the
 * receipt with a growing delay. The retry state, the dialog and the back-button lock are shared by
 * the click handler, onReceiveResult and onBackPressed.
 */
package com.pelnonex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.WHPLog;
import com.fenteren.libraries.view.animation.AnimUtils;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.billing.Billing;
import com.pelnonex.billing.OnGotProductListListener;
import com.pelnonex.billing.OnPurchaseListener;
import com.pelnonex.billing.Price;
import com.pelnonex.billing.Product;
import com.pelnonex.billing.ProductUtils;
import com.pelnonex.billing.util.GoogleBilling;
import com.pelnonex.billing.util.IabResult;
import com.pelnonex.dialogs.Dialogs;
import com.pelnonex.plurals.PluralResources;
import com.pelnonex.service.data.PurchaseList;
import com.pelnonex.service.data.PurchaseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TribunalPurchaseActivity extends MenuBaseActivity {
	private static final String TAG = "whp." + TribunalPurchaseActivity.class.getSimpleName();
	
	LinearLayout llCharges;
    PluralResources pluralResources;
	
	/**
	 * Non-null only from a successful billing purchase until a request type 108 reply dismisses
	 * it.
	 */
	private Dialog purchaseProgressDialog = null;
	/**
	 * Set together with the progress dialog and cleared on the same 108 reply, so back cannot
	 * leave mid-verification.
	 */
	private boolean isBackButtonLocked = false;
	
	private View contentView;
	private CacheableImageView ivSaleRibbon;
	private ImageLoader imageLoader;
	private Handler handler;

	/**
	 * Starts empty, so updateProductList called before the billing callback changes nothing;
	 * replaced by the list the billing layer returns.
	 */
	private List<Product> charges = Collections.emptyList();
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These flags and contentView are assigned ahead of super.onCreate, so they are already in
		// place when the base class's onCreate runs.
		enableCameraButton = false;
		enableNotificationButton = true;
		enableMenu = true;
		enableTopBar = true;
		imageLoader = ImageLoader.getWrappedInstance(this);
		handler = new Handler();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.rate_purchase, null);
		super.onCreate(savedInstanceState);
		setContentView(contentView);
		initContentView();
		
		setLabel(R.string.rate_purchases_label);
		
		// If the constructor throws either reflective exception, only a warning is logged and
		// pluralResources stays null.
		try {
            pluralResources = new PluralResources(getResources());
        } catch (SecurityException e) {
            WHPLog.w(TAG, "", e);
        } catch (NoSuchMethodException e) {
            WHPLog.w(TAG, "", e);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a Google Play billing that is already set up gets the result; when it reports the
		// request code as not its own, the result goes on to the base class.
		if ((billing != null) && (billing.getType() == Billing.Type.GOOGLE_PLAY) && billing.isSetup()) {
			GoogleBilling billingGoogle = (GoogleBilling) billing;
			if (!billingGoogle.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		if (!isBackButtonLocked) {
			super.onBackPressed();
		}
	}
	
	private View initContentView() {
		llCharges = (LinearLayout) contentView.findViewById(R.id.llCharges);
		ivSaleRibbon = (CacheableImageView) contentView.findViewById(R.id.ivSaleRibbon);
		// Hidden at start; updateSaleIcon fades it in once any product carries a sale.
		ivSaleRibbon.setVisibility(View.GONE);
		imageLoader.loadImage(getResources(), R.drawable.ribbon_sale, ivSaleRibbon);
		return contentView;
	}
	
	@Override
    protected void setupBilling() {
		// The callback stores the products and rebuilds the rows unless the activity is already
		// finishing.
		super.setupBilling();
        List<Product.Type> types = new ArrayList<Product.Type>();
        types.add(Product.Type.ADD_CHARGES_3);
        types.add(Product.Type.ADD_CHARGES_10);
        types.add(Product.Type.ADD_CHARGES_20);
        types.add(Product.Type.ADD_CHARGES_30);
        types.add(Product.Type.ADD_CHARGES_50);
        billing.getProductList(types, new OnGotProductListListener() {
            @Override
            public void onGotProductList(List<Product> products) {
                charges = products;
                if (!isFinishing()) {
                    updateProductList();
                }
            }
        });
    }
	
	private void updateProductList() {
	    List<Product> products = charges;
	    Log.v(TAG, "updateProductList: size = " + products.size());
	    // With an empty list the progress indicator and the existing rows are left as they are.
	    if (!products.isEmpty()) {
	        updateSaleInProducts(products);
	        sortProducts(products);
            StringBuilder ids = new StringBuilder();
            Resources res = getResources();
            // Logs only; collects the resource entry names of children that have a positive id.
            for (int i = 0; i < llCharges.getChildCount(); i++) {
               View child = llCharges.getChildAt(i);
               if (child.getId() > 0) {
                   ids.append(res.getResourceEntryName(child.getId()))
                      .append(", ");
               }
            }

            Log.d(TAG, 
                  "updateProductList: " + "debug: viewsCount = " + llCharges.getChildCount() 
                  + ", res ids: " + ids );
	        llCharges.findViewById(R.id.progressCharges).setVisibility(View.GONE);
	        // keep the first 4 static children, drop previously added product rows
	        int childCount = llCharges.getChildCount();
	        // With 9 children, views 4 to 8 are removed (count 5), so a repeated call does not
	        // stack a second set of product rows.
	        if (childCount > 4) {
	            llCharges.removeViews(4, childCount - 4);
	        }
	        // One listener serves every row; the product comes from the tag set on each row below.
	        View.OnClickListener addChargeClickListener = new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                Product product = (Product) v.getTag();
	                billing.purchase(product, new OnPurchaseListener() {
	                    @Override
	                    public void onPurchase(IabResult result, final String data, final String signature) {
	                        // A failed or null result does nothing. On success the retry window
	                        // restarts (delay 0, start time now) before the receipt data and
	                        // signature are handed to the service.
	                        if ((result != null) && result.isSuccess()) {
	                            purchaseProgressDialog = Dialogs.getLockedProgressDialog(TribunalPurchaseActivity.this);
	                            purchaseProgressDialog.show();
	                            isBackButtonLocked = true;
	                            repeatDelay = 0;
	                            firstAttemptTime = System.currentTimeMillis();
	                            Intent service;
	                            service = Intents.getPurchaseBuyIntent(getApplicationContext(), getReceiver(), data, signature);
	                            startService(service);
	                        }
	                    }
	                });
	            }
	        };

	        Log.v(TAG, "products size = " + products.size());
	        for (Product product : products) {
	            String priceText = product.getPrice();
	            Price price = null;
	            // On a parse failure the error is logged and reported; price stays null, which
	            // hides the struck-through old price in the row.
	            try {
	                price = Price.parse(priceText);
	            } catch (Exception e) {
	                Log.e( TAG, "Currency parse error: ", e);
	                PelnoNexApplication.sendStackTrace(e);
	            }
	            // The raw price string is what is displayed; the parsed Price is used only to
	            // compute the pre-sale price.
	            View row = createSubscriptionPlanRow(product.getCount(), product.getPrice(), product.getSale(), price);
	            row.setTag(product);
	            row.setOnClickListener(addChargeClickListener);
	            llCharges.addView(row);
	        }
	        // Runs after the rows are built, so the ribbon reflects the sale values merged above.
	        updateSaleIcon(products);
		}

	}

	/**
	 * For each stored charge purchase, its purchase id is mapped to a product type, and its sale
	 * is copied onto the first product of that type. Products without a match keep their own sale.
	 * A null purchase list or charges list leaves every product unchanged.
	 */
	private void updateSaleInProducts(List<Product> products) {
        PurchaseList purchaseList = Storage.instance.getPurchaseList();
        if ((purchaseList != null) && (purchaseList.charges != null)) {
            for (PurchaseObject purchase : purchaseList.charges) {
                Product.Type type = ProductUtils.getTypeByGooglePurchaseId(purchase.purchaseId);
                for (Product product : products) {
                    if (type == product.getType()) {
                        product.setSale(purchase.sale);
                        break;
                    }
                }
            }
        }
	}
	
	/**
	 * Orders packs by size rank 3, 10, 20, 30, 50. The list is sorted in place, so charges itself
	 * is reordered. Ranks are 0 to 4, so the subtraction cannot overflow.
	 */
	private void sortProducts(List<Product> products) {
	    final HashMap<Product.Type, Integer> sortMap = new HashMap<Product.Type, Integer>(); 
	    sortMap.put(Product.Type.ADD_CHARGES_3, 0);
	    sortMap.put(Product.Type.ADD_CHARGES_10, 1);
	    sortMap.put(Product.Type.ADD_CHARGES_20, 2);
	    sortMap.put(Product.Type.ADD_CHARGES_30, 3);
	    sortMap.put(Product.Type.ADD_CHARGES_50, 4);
	    Collections.sort(products, new Comparator<Product>() {
	        @Override
	        public int compare(Product lhs, Product rhs) {
	            return sortMap.get(lhs.getType()) - sortMap.get(rhs.getType());
	        }
	    });
	}
	
	/**
	 * The ribbon is shown if at least one product has a positive sale. The visibility checks keep
	 * the fade from replaying when it is already in the wanted state.
	 */
	private void updateSaleIcon(List<Product> products) {
	    boolean isSale = false;
	    for (Product product : products) {
	        if (product.getSale() > 0.0f) {
	            isSale = true;
	        }
	    }
	    if (isSale) {
	        if (ivSaleRibbon.getVisibility() != View.VISIBLE) {
	            AnimUtils.show(ivSaleRibbon, R.anim.fade_in);
	        }
	    } else {
	        if (ivSaleRibbon.getVisibility() != View.GONE) {
	            AnimUtils.hide(ivSaleRibbon, R.anim.fade_out);
	        }
	    }
	}
	
	/**
	 * Creates a row showing the charge count (number * 100) and its price;
	 * on sale the price before the discount is shown struck through.
	 * 
	 * @return the row view
	 */
	private View createSubscriptionPlanRow(int number, String priceText, float sale, Price price) {
		View rowView = inflater.inflate(R.layout.rate_purchase_row, null);
		View vDivider = rowView.findViewById(R.id.vDivider);
		// The 3-charge pack sorts first, so its row hides the divider.
		if (number == 3) {
			vDivider.setVisibility(View.GONE);
		}
		PelnoNexApplication.setAppFont((ViewGroup)rowView, Storage.instance.getTypefaceHelvetica());
		TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
		// The displayed count is the pack number times 100, e.g. 3 becomes "300".
		tvTitle.setText(String.valueOf(number * 100));
		TextView tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);
		TextView tvOldPrice = (TextView) rowView.findViewById(R.id.tvOldPrice);
		setHelvetica(tvPrice);
		setHelvetica(tvOldPrice);
		tvPrice.setText(priceText);;
		if (price == null) {
			tvOldPrice.setVisibility(View.GONE);
		}
		
		Resources res = getResources();
		// sale is a fraction of the original price. The old price is value / (1 - sale): a value
		// of 4.50 with a sale of 0.25 gives 4.50 / 0.75 = 6.00, formatted by the same Price.
		if (sale > 0) {
			View vMargin = rowView.findViewById(R.id.vMargin);
			ViewGroup.LayoutParams params = vMargin.getLayoutParams();
			params.height = res.getDimensionPixelSize(R.dimen.awesome_prices_row_sale_margin_bottom);
			tvPrice.setTextColor(res.getColor(R.color.awesome_1_color));
			if (price == null) {
				tvOldPrice.setVisibility(View.GONE);
			} else {
				tvOldPrice.setVisibility(View.VISIBLE);
				setHelvetica(tvOldPrice);
				int flag = tvOldPrice.getPaintFlags();
				flag |= Paint.STRIKE_THRU_TEXT_FLAG;
				tvOldPrice.setPaintFlags(flag);
				String oldPriceText = price.format(price.getValue() / (1.0f - sale));
				tvOldPrice.setText(oldPriceText);
			}
		} else {
			// Without a sale the row gets the regular bottom margin and blue text, and the old
			// price stays hidden.
			View vMargin = rowView.findViewById(R.id.vMargin);
			ViewGroup.LayoutParams params = vMargin.getLayoutParams();
			params.height = res.getDimensionPixelSize(R.dimen.awesome_prices_row_margin_bottom);
			tvPrice.setTextColor(res.getColor(R.color.awesome_blue_text));
			tvOldPrice.setTextColor(res.getColor(R.color.awesome_blue_text));
			tvOldPrice.setVisibility(View.GONE);
		}
		
		return rowView;
	}
	
	/**
	 * Delay before the next receipt resend; it grows by INCREASE_DELAY after each resend.
	 */
	private long repeatDelay;
	/**
	 * Time the current purchase's first verification was sent; the start of the REPEAT_TIMEOUT
	 * window of 300000 ms (five minutes).
	 */
	private long firstAttemptTime;
	private static final long REPEAT_TIMEOUT = 300000;
	private static final long INCREASE_DELAY = 500;
	
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
	    int requestType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
	    Log.d(TAG, "onReceiveResult: reqType = " + requestType + " resultCode=" + resultCode);
		// Any purchase-verification reply closes the dialog and unlocks back before the result
		// code is examined.
		if (requestType == 108) {
			if (purchaseProgressDialog != null) {
				purchaseProgressDialog.dismiss();
				purchaseProgressDialog = null;
			}
			isBackButtonLocked = false;
			// On result 3 the billing layer is told the product is provisioned, and the current
			// user's info is requested again.
			if (resultCode == 3) {
				if (billing != null) {
					String data = resultData.getString("com.pelnonex.EXTRA_DATA");
					String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");
					billing.onProductProvisioned(data, signature);
				}
				Intent service = Intents.getUserInfoIntent(getApplicationContext(), getReceiver(), Storage.instance.getMyId());
				startService(service);
			} else if (resultCode == 2) {
		        String errorCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
		        String errorInfo = resultData.getString("com.pelnonex.service.EXTRA_ERROR_INFO");
		        final String data = resultData.getString("com.pelnonex.EXTRA_DATA");
		        final String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");
		        if (("API_AccessViolation".equalsIgnoreCase(errorCode)) && ("duplicate receipt".equalsIgnoreCase(errorInfo))) {
		            billing.onProductProvisioned(data, signature);
		        } else if (!"API_AccessDenied".equalsIgnoreCase(errorCode) && !"API_AlreadyInUse".equalsIgnoreCase(errorCode) && !"API_Rejected".equalsIgnoreCase(errorCode) && (firstAttemptTime + REPEAT_TIMEOUT > System.currentTimeMillis() + repeatDelay)) {
		            // retry the receipt check with a growing delay until the timeout expires
		            handler.postDelayed(new Runnable() {
		                @Override
		                public void run() {
		                    // The delay grows only when the resend really happens, so a finishing
		                    // activity neither resends nor extends the schedule.
		                    if (!isFinishing()) {
		                        repeatDelay += INCREASE_DELAY;
		                        Intent service = Intents.getPurchaseBuyIntent(getApplicationContext(), getReceiver(), data, signature);
		                        startService(service);
		                    }
		                }
		            }, repeatDelay);
		        }
				// Error replies stop here, so they are not passed to the base class.
				return;
			}
		} else if (requestType == 113) {
		    if (resultCode == 3) {
		        updateProductList();
		    }
		}
		// Every reply not returned above, including successful type 108 ones, also reaches the
		// base class.
		super.onReceiveResult(resultCode, resultData);
	}
}
