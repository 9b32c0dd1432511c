/*
 * Shows the user's awesome-subscription status and lets them pick a name color and a glimmer
 * effect. It also shows sample filters and smile packs, and lists subscription plans bought
 * through the billing layer. onCreate sets base-class flags, builds the view with initContentView,
 * fills the status with updateView and then starts a purchase-list service request. Service
 * replies come back through onReceiveResult, which updates the stored user info, refreshes the
 * status or rebuilds the plan rows. setupBilling asks for four products and keeps them in
 * subscriptions, and updateProductList draws one tappable row per product. After a store purchase
 * succeeds, back navigation is blocked behind a progress dialog until the provisioning reply
 * arrives, with delayed resends on some errors for up to five minutes.
 */
package com.pelnonex.activity;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.WHPLog;
import com.fenteren.libraries.view.animation.AnimUtils;
import com.pelnonex.Intents;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.AwesomeSmileAdapter;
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
import com.pelnonex.view.Glim.GlimmerAnimations;
import com.pelnonex.view.LinearLayoutWithAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Relies on inflater, billing, getReceiver, onReceiveResult and the enable/lock flags inherited
 * from MenuBaseActivity. Views are bound in initContentView, so every method that touches rgColor,
 * cbGlimmer, tvDateHeader or llSubscr needs that call to have run first.
 */
public class AwesomeSettingsActivity extends MenuBaseActivity
{

    private static final String TAG = "whp.AwesomeSettingsActivity";
    /**
     * Added to repeatDelay just before each resend, so the waits between provisioning attempts
     * grow as 0, 500, 1000, 1500 ms and so on.
     */
    private static final long INCREASE_DELAY = 500;
    /**
     * A resend is only scheduled while firstAttemptTime plus this span is still later than now
     * plus the next delay.
     */
    private static final long REPEAT_TIMEOUT = 5 * 60 * 1000; // 5 minutes

    private RadioGroup rgColor;
    private TextView tvUserName;
    private CheckBox cbGlimmer;
    private CacheableImageView ivSaleRibbon;
    private ImageLoader imageLoader;
	PluralResources pluralResources;
    private Handler handler;

    /**
     * Both are reset when a store purchase succeeds: repeatDelay to 0 and firstAttemptTime to the
     * current time. They then drive the resend schedule in onReceiveResult.
     */
    private long repeatDelay, firstAttemptTime;
    /**
     * Non-null only between a successful store purchase and the provisioning reply, which
     * dismisses it and sets it back to null.
     */
    private Dialog purchaseProgressDialog;
    /**
     * True while provisioning is pending; onBackPressed ignores the key during that time.
     */
    private boolean isBackButtonLocked;

	/**
	 * Read from the launching intent. When true, the menu is turned off and finish uses the bottom
	 * slide-out transition.
	 */
	private boolean isFromPreviewActivity;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// These inherited flags are assigned before super.onCreate, so any use of them inside that
		// call already sees these values.
		enableCameraButton = false;
		enableNotificationButton = false;
		lockFinishIncompletePurchases = true;
		
		purchaseProgressDialog = null;
		isBackButtonLocked = false;
		isFromPreviewActivity = false;
		imageLoader = ImageLoader.getWrappedInstance(this);
		handler = new Handler();
		
		isFromPreviewActivity = getIntent().getBooleanExtra("com.pelnonex.EXTRA_IS_FROM_PREVIEW_ACTIVITY", false);
		if(isFromPreviewActivity){
            enableMenu = false;
		}
		
		
		// PluralResources can throw reflection exceptions. They are only logged, and
		// pluralResources then stays null.
		try {
			pluralResources = new PluralResources(getResources());
		} catch (SecurityException e) {
			WHPLog.w(TAG, "", e);
		} catch (NoSuchMethodException e) {
			WHPLog.w(TAG, "", e);
		}

		super.onCreate(savedInstanceState);
		
		
		// The label text comes from the shared Storage instance, not from this activity's
		// resources.
		this.setLabel(Storage.instance.getString(R.string.awesome_title));
		

		// The view must be built before updateView, which reads the radio group, checkbox and date
		// views that initContentView binds.
		setContentView(initContentView());
		
		
		updateView();


        // The result of this request reaches onReceiveResult through the receiver from
        // getReceiver.
        Intent intent = Intents.getPurchaseListIntent(getApplicationContext(), getReceiver());
        startService(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a Google Play billing object that is already set up gets the result first. If it
		// does not handle the result, or the billing is of another kind, the base class gets it.
		if(billing != null && billing.getType() ==  Billing.Type.GOOGLE_PLAY && billing.isSetup()){
			GoogleBilling googleBilling = (GoogleBilling)billing;
			
			boolean handled = googleBilling.handleActivityResult(requestCode, resultCode, data);
			if(!handled){
				super.onActivityResult(requestCode, resultCode, data);			
			}
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed()
	{
	    // While provisioning is pending, the back key is swallowed so the progress dialog cannot
	    // be left early.
	    if (!isBackButtonLocked)
	        super.onBackPressed();
	    // otherwise do nothing
	}



	@Override
	public void finish() {
		// overridePendingTransition is called right after super.finish so that the exit animation
		// replaces the default one for this close.
		super.finish();
		if(isFromPreviewActivity){
			overridePendingTransition(R.anim.empty, R.anim.slide_out_bottom_parent);
		}
		else{
			overridePendingTransition(R.anim.slide_in_left_parent, R.anim.slide_out_right_parent);
		}
	}
	
	
	/**
	 * Container for the plan rows. Its first two children are kept, and every later child is
	 * removed and rebuilt by updateProductList.
	 */
	LinearLayout llSubscr;


	
    /**
     * Inflates the layout, applies the app font and binds the views this class keeps. It then
     * fills the filter samples and smile packs, and defers color selection until the first layout
     * pass. Listeners are attached before any radio button or checkbox is checked, so the first
     * selection made in onGlobalLayout or updateView fires them and sends service requests.
     */
    protected View initContentView()
    {
        @SuppressLint("InflateParams") 
        View cView = inflater.inflate(R.layout.awesome_account, null);
                
        PelnoNexApplication.setAppFont((ViewGroup)cView, Storage.instance.getTypefaceHelvetica());
        
        tvDateHeader = (TextView) cView.findViewById(R.id.tvSubsciptionHeader);
        tvDateActive = (TextView) cView.findViewById(R.id.tvSubsciptionActiveDate);
        
        llSubscr = (LinearLayout) cView.findViewById(R.id.llChooseS);

        ivSaleRibbon = (CacheableImageView) cView.findViewById(R.id.ivSaleRibbon);

        // The ribbon image is loaded here, but updateSaleIcon decides whether it is shown.
        imageLoader.loadImage(getResources(), R.drawable.ribbon_sale, ivSaleRibbon);

        cView.findViewById(R.id.lFreeFilters).setVisibility(View.VISIBLE);

        TextView tvForFree = (TextView) cView.findViewById(R.id.tvForFree);
        setHelveticaBold(tvForFree);

        TextView tvForFreeSequence = (TextView) cView.findViewById(R.id.tvForFreeSequence);
        setHelveticaBold(tvForFreeSequence);


        // The filter samples come from a fixed list of three drawables in FiltersAdapter.
        LinearLayoutWithAdapter lFilters = (LinearLayoutWithAdapter) cView.findViewById(R.id.lFilters);
        FiltersAdapter adapter = new FiltersAdapter(this);
        lFilters.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
        
        tvUserName = (TextView) cView.findViewById(R.id.tvName);
        tvUserName.setText(Storage.instance.getUserInfo().user.name);
        
        rgColor = (RadioGroup) cView.findViewById(R.id.rgNameColor);
        
        // rgColor.check triggers this listener, and the listener starts a color request on every
        // call, including checks made by code.
        rgColor.setOnCheckedChangeListener(nameColorChangeListener);
        
        cbGlimmer = (CheckBox) cView.findViewById(R.id.cbGlimmer);
        
        // setChecked triggers this listener only when the state actually changes, and each trigger
        // sends a glimmer request.
        cbGlimmer.setOnCheckedChangeListener(glimmerChangeListener);
        
        
        // add margins between awesome colors
        ViewTreeObserver vto = rgColor.getViewTreeObserver(); 
        // Child widths are only known after layout, so both the spacing and the initial selection
        // wait for the first global layout pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @Override 
            public void onGlobalLayout() {
            	
            	// Spreads the free width over six gaps between seven equal buttons. For example, a
            	// group 700 px wide with 70 px buttons gives 700 - 490 = 210, and 210 / 6 = 35 px
            	// per gap. The last button gets no right margin because the loop stops one child
            	// early.
            	int margin = rgColor.getWidth() - AwesomeSettingsActivity.this.rgColor.getChildAt(0).getWidth() * 7;
            	margin = margin / 6;
            	
	            for(int i=0; i < (AwesomeSettingsActivity.this.rgColor.getChildCount() - 1); i++){
	            	RadioButton rButton  = (RadioButton) AwesomeSettingsActivity.this.rgColor.getChildAt(i);
	            	RadioGroup.LayoutParams lParams = (RadioGroup.LayoutParams)rButton.getLayoutParams( );
					lParams.rightMargin = margin;
					rButton.setLayoutParams(lParams);
	            }
            	
            	
                // The stored color is 1-based, so 3 selects child index 2. A value of 0 is kept as
                // index 0. A non-awesome user gets the first button and glimmer off.
                boolean isAwesome = Storage.instance.getUserInfo().user.isAwesome(); 
                if (isAwesome){
                	int color = Storage.instance.getUserInfo().user.awesomness.color;
                	if(color != 0){
                		color = color - 1;
                	}
                	
                	View view = rgColor.getChildAt(color);
                	int id = view.getId();
                    rgColor.check(id);
                    cbGlimmer.setChecked(Storage.instance.getUserInfo().user.awesomness.glow);
                }
                else{
                    int count = rgColor.getChildCount();
                    View view = rgColor.getChildAt(0);
                    int id = view.getId();
                    rgColor.check(id);
                    cbGlimmer.setChecked(false);
                }
                
                // Removing the listener makes this setup run only once, not on every later layout.
                rgColor.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
            } 
        });  
        
        
        
        
        // The name, key and two icon arrays are read in parallel by index, so they must all be at
        // least as long as pNames. Each pack's id is its index in these arrays, and the order
        // array later uses that id.
        String[] pNames = getResources().getStringArray(R.array.awesome_smile_pack_name);
        String[] pKeys = getResources().getStringArray(R.array.awesome_smile_pack_key);
        
        TypedArray icoTypedArray = getResources().obtainTypedArray(R.array.awesome_smile_pack_ico_resid);
        TypedArray bigIcoTypedArray = getResources().obtainTypedArray(R.array.awesome_smile_pack_big_ico_resid);
        smilePacks = new SmilePack[pNames.length];
        
        // load data
        Log.d(getClass().getName(), "got smile packs : " );
        // getResourceId returns 0 for any entry that is not a resource.
        for(int i=0; i<pNames.length; i++){
        	smilePacks[i] = new SmilePack(
        			i, 
        			pNames[i], 
        			icoTypedArray.getResourceId(i, 0), 
        			bigIcoTypedArray.getResourceId(i, 0), 
        			pKeys[i]
        			);
    		Log.d(getClass().getName(), smilePacks[i].toString());
		}
        
        // Sorts ascending by order[id]. For example, order {2, 0, 1} puts pack 1 first, then pack
        // 2, then pack 0. The order array must have an entry for every pack id.
        final int[] order = getResources().getIntArray(R.array.awesome_smile_pack_order);
        Arrays.sort(smilePacks, new Comparator<SmilePack>(){

            @Override
            public int compare(SmilePack lhs, SmilePack rhs)
            {
                int o1 = order[lhs.id];
                int o2 = order[rhs.id];
                return o1 - o2;
            }         
        });
        

        
        LinearLayoutWithAdapter lSmiles = (LinearLayoutWithAdapter) cView.findViewById(R.id.lSmilePacks);
        AwesomeSmileAdapter smileAdapter = new AwesomeSmileAdapter(this, smilePacks);
        lSmiles.setAdapter(smileAdapter);
        smileAdapter.notifyDataSetChanged();


        // Changing-type layout transitions are enabled only on API 16 and above, where
        // enableTransitionType exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            setTransitionAnimation(cView);
        }

        return cView;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setTransitionAnimation(View cView)
    {
        // rlParent must already carry a LayoutTransition, because getLayoutTransition returns null
        // otherwise and the next call would throw.
        ViewGroup rlParent = (ViewGroup)cView.findViewById(R.id.rlParent);
        LayoutTransition layoutTransition = rlParent.getLayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
    }
    
    
	/**
	 * Starts or stops the glimmer preview on the name, stores the choice in glim for the color
	 * preview, and sends the choice to the service.
	 */
	CompoundButton.OnCheckedChangeListener glimmerChangeListener = new CompoundButton.OnCheckedChangeListener(){
	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.d(TAG, "checked - "+isChecked);
			
					
			// tvUserName is looked up again if this listener fires before initContentView has
			// bound it.
			if (tvUserName == null){
                tvUserName = (TextView) findViewById(R.id.tvName);
            }
					
			if (isChecked){
				GlimmerAnimations.startPreviewGlimEffect(tvUserName);
			}
			else{
				GlimmerAnimations.stopTextViewGlimEffect(tvUserName);
			}

			// The color listener reads this value so that a color preview keeps the current
			// glimmer state.
			glim = isChecked;

            Intent intent = Intents.getSetAwesomeGlanceIntent(getApplicationContext(), getReceiver(), isChecked);
            startService(intent);

		}
	};
	
	/**
	 * Mirrors the checkbox. It starts false and is changed only by glimmerChangeListener.
	 */
	boolean glim = false;
	
	
	/**
	 * Maps the seven radio ids to positions 1 to 7, the same 1-based scale that the selection code
	 * turns back into a child index by subtracting 1. Any other id throws
	 * IllegalArgumentException.
	 */
	RadioGroup.OnCheckedChangeListener nameColorChangeListener  = new RadioGroup.OnCheckedChangeListener(){
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			int awesomeColorPos;
			
			//FIXME move to constatns, use color resource id
			switch(checkedId){
				case R.id.radio_awesome_color_1:
					awesomeColorPos = 1;
					break;
				case R.id.radio_awesome_color_2:
					awesomeColorPos = 2;
					break;
				case R.id.radio_awesome_color_3:
					awesomeColorPos = 3;
					break;
				case R.id.radio_awesome_color_4:
					awesomeColorPos = 4;
					break;
				case R.id.radio_awesome_color_5:
					awesomeColorPos = 5;
					break;
				case R.id.radio_awesome_color_6:
					awesomeColorPos = 6;
					break;
				case R.id.radio_awesome_color_7:
					awesomeColorPos = 7;
					break;
					default: throw new IllegalArgumentException("WTF?!");
			}
			
			
			if (tvUserName == null){
                tvUserName = (TextView) findViewById(R.id.tvName);
            }
			
			if (tvUserName != null){
				// Replays the name preview with the new color position and the current glim flag.
				// The null and -1 arguments are passed as they stand.
				GlimmerAnimations.startPreviewGlimEffect(null, tvUserName, awesomeColorPos, -1, glim);
			}
			

            // The color request is sent on every change, including the checks made while the
            // screen is being set up.
            Intent intent = Intents.getSetAwesomeColorIntent(getApplicationContext(), getReceiver(), awesomeColorPos);
            startService(intent);
			
		}
	};
	
	
	/**
	 * Filled and sorted in initContentView and handed to AwesomeSmileAdapter in that order.
	 */
	SmilePack[] smilePacks;
	
	/**
	 * Plain holder for one smile pack. id keeps the pack's position in the resource arrays, which
	 * the sort in initContentView uses as an index into the order array. The five-argument
	 * constructor does not set allSmilesResId, so it keeps its default of 0.
	 */
	public class SmilePack{
		public int id;
		public String name;
		public int titleSmileResId;
		public int bigTitleSmileResId;
		public int allSmilesResId;
		public String packKey;
		
		public SmilePack(){
			super();
		}
		
		public SmilePack(int id, String name, int titleSmileResId, int bigTitleSmileResId, String packKey) {
			super();
			this.id = id;
			this.name = name;
			this.titleSmileResId = titleSmileResId;
			this.packKey = packKey;
			this.bigTitleSmileResId = bigTitleSmileResId;
		}

        @Override
        public String toString(){
        	final StringBuilder sb = new StringBuilder();
            sb.append("SmilePack [id=");
            sb.append(id);
            sb.append(", name=");
            sb.append(name);
            sb.append(", titleSmileResId=");
            sb.append(titleSmileResId);            
            sb.append(", allSmilesResId=");
            sb.append(allSmilesResId);
            sb.append("]"); 
            return sb.toString();
        }

	}
	
	/**
	 * Adapter for three fixed sample images. Each item is drawn in a frame tilted by a
	 * position-dependent angle, with a bottom margin and a left margin that differs for the first
	 * item.
	 */
	private class FiltersAdapter extends BaseAdapter
    {
        private Activity activity;
        private LayoutInflater inflater;

        private int[] images = new int[]{
                R.drawable.image_awesome_filters1,
                R.drawable.image_awesome_filters2,
                R.drawable.image_awesome_filters3,
        };

        public FiltersAdapter(Activity context)
        {
            this.activity = context;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return images.length;
        }

        @Override
        public Integer getItem(int position)
        {
            return images[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view is reused as is. updateView then reapplies the rotation, margins and
            // image, so a reused view shows no leftovers from its earlier position.
            if (convertView == null)
            {
                convertView = createView(parent);
            }

            updateView(position, convertView);
            return convertView;
        }

        private View createView(ViewGroup parent)
        {
            return inflater.inflate(R.layout.awesome_filter_example, parent, false);
        }

        private void updateView(int position, View view)
        {
            FrameLayout frame = (FrameLayout)view;

            doRotate(view, getRotateDegrees(position));

            Resources res =  AwesomeSettingsActivity.this.getResources();

			// The cast needs LinearLayout.LayoutParams. createView inflates against the parent so
			// that the parent supplies such params, and the margins change that params object in
			// place.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)frame.getLayoutParams();
            params.bottomMargin = res.getDimensionPixelSize(R.dimen.awesome_filter_example_margin_bottom);

            if (position == 0)
            {
                params.leftMargin = res.getDimensionPixelSize(R.dimen.awesome_filter_example_margin_left_first);
            }
            else
            {
                params.leftMargin = res.getDimensionPixelSize(R.dimen.awesome_filter_example_margin_left_other);
            }

            CacheableImageView iv = (CacheableImageView)frame.findViewById(R.id.ivStepCover);
            ImageLoader imageLoader = ImageLoader.getWrappedInstance(activity);
            imageLoader.loadImage(AwesomeSettingsActivity.this.getResources(), images[position], iv);
        }

        private void doRotate(View view, float angle)
        {
            // A zero-duration rotation about the view's center with fillAfter holds the view at
            // the final angle. clearAnimation first drops any rotation left on a recycled view.
            RotateAnimation rotateAnimation = new RotateAnimation(0, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setStartOffset(0);
            rotateAnimation.setDuration(0);
            rotateAnimation.setFillBefore(false);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setFillEnabled(true);
            view.clearAnimation();
            view.startAnimation(rotateAnimation);
        }

        /**
         * Even positions tilt 2.93 degrees and odd positions -5.7 degrees, so items 0, 1 and 2 get
         * 2.93, -5.7 and 2.93.
         */
        private float getRotateDegrees(int position){ return position%2==0 ? 2.93f : -5.7f;}
    }


	private TextView tvDateHeader;
	private TextView tvDateActive;
	
	/**
	 * Fills the subscription status lines and the color and glimmer controls from the stored user
	 * info. The selection changes here fire the listeners just as in initContentView.
	 */
	private void updateView(){
		boolean isAwesome = Storage.instance.getUserInfo().user.isAwesome(); 
		if (isAwesome){
			// expiresAt is read in seconds. Multiplying by the long literal 1000L keeps the
			// product in long range; for example, 1,700,000,000 seconds becomes 1,700,000,000,000
			// ms.
			Date subsciptionActiveDate = new Date(Storage.instance.getUserInfo().user.awesomness.expiresAt*1000L);
			Log.v(TAG, "subscription active date: "+subsciptionActiveDate);
			// A future expiry shows the until-date in a date format that includes the year. A past
			// expiry shows the settings-not-saved text, each case with its own text size.
			if(subsciptionActiveDate.after(new Date())){
				tvDateHeader.setText(R.string.awesome_subs_active_untill);
				tvDateActive.setText(DateUtils.formatDateTime(getApplicationContext(), subsciptionActiveDate.getTime(), DateUtils.FORMAT_SHOW_YEAR));
				int textSize = getResources().getDimensionPixelSize(R.dimen.awesome_expires_text_size);
				tvDateActive.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
			else{
				tvDateHeader.setText(R.string.awesome_settings_will_not_saved);
				tvDateActive.setText(R.string.awesome_without_subscr);
				int textSize = getResources().getDimensionPixelSize(R.dimen.awesome_not_save_text_size);
				tvDateActive.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
			
			// Same 1-based to index mapping as the layout listener: stored 5 selects child 4.
			int color = Storage.instance.getUserInfo().user.awesomness.color;
        	if(color != 0){
        		color = color - 1;
        	}
        	View view = rgColor.getChildAt(color);
        	int id = view.getId();
	
			rgColor.check(id);
			cbGlimmer.setChecked(Storage.instance.getUserInfo().user.awesomness.glow);
		}
		else{
			// A non-awesome user gets the last child of the group checked here, while the layout
			// listener checks the first.
			int count = rgColor.getChildCount();
			View view = rgColor.getChildAt(count - 1);
			int id = view.getId(); // id
			rgColor.check(id);
            cbGlimmer.setChecked(false);
		}
	}
	

	
	/**
	 * After the base setup, asks the billing layer for four subscription products. The callback
	 * stores them and draws them, so llSubscr must already be bound when it runs.
	 */
	@Override
	protected void setupBilling() {

		super.setupBilling();

		List<Product.Type> types = new ArrayList<Product.Type>();
		types.add(Product.Type.ADD_AWESOME_3_MONTHS);
		types.add(Product.Type.ADD_AWESOME_1_MONTH);
		types.add(Product.Type.ADD_AWESOME_6_MONTHS);
		types.add(Product.Type.ADD_AWESOME_1_YEAR);
		
		billing.getProductList(types, new OnGotProductListListener() {
			
			@Override
			public void onGotProductList(List<Product> products) {
				subscriptions = products;
				updateProductList();
			}
		});
		
	}
	
    /**
     * Starts empty, so a product-list refresh that arrives before billing answers returns at once.
     */
    private List<Product>  subscriptions = Collections.emptyList();

    private void updateProductList()
    {
        // products is the same list object as subscriptions, so the sale changes and the sort
        // below change the stored list in place.
        List<Product> products = subscriptions;
        Log.v(TAG, "updateProductList: size = "+products.size());

        // No products, or an activity that is finishing, leaves the rows untouched.
        if (products.isEmpty() || isFinishing()) return;

        updateSaleInProducts(products);
        sortProducts(products);

        // Only builds a debug log of the container's child resource names. Children without a
        // positive id are skipped because getResourceEntryName needs a real id.
        StringBuilder resIdNames = new StringBuilder();
        Resources res = getResources();
        for (int i = 0; i < llSubscr.getChildCount(); i++)
        {
            View view = llSubscr.getChildAt(i);
            if (view.getId() > 0)
                resIdNames.append(res.getResourceEntryName(view.getId())).append(", ");
        }
        Log.d(TAG, "updateProductList: debug: viewsCount = "+llSubscr.getChildCount()+", res ids: "+resIdNames);

        // Hides the progress indicator and keeps the first two children. For example, six children
        // lose the four from index 2 on, so a repeated call replaces the rows instead of adding to
        // them.
        llSubscr.findViewById(R.id.progressCharges).setVisibility(View.GONE);
        int childCount = llSubscr.getChildCount();
        if(childCount > 2){
            llSubscr.removeViews(2, childCount - 2);
        }

        // One listener is shared by all rows. It reads the product back from the row's tag, so
        // each row must have its tag set before it can be tapped.
        final View.OnClickListener subscribeClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Product product = (Product)v.getTag();

                billing.purchase(product, new OnPurchaseListener() {

                    @Override
                    public void onPurchase(IabResult result, String data, String signature) {
                        // Only a non-null, successful store result starts provisioning. It shows
                        // the locked dialog, blocks back, resets the resend timing and sends the
                        // purchase data and signature to the service.
                        if (result != null && result.isSuccess()) {
                            purchaseProgressDialog = Dialogs.getLockedProgressDialog(AwesomeSettingsActivity.this);
                            purchaseProgressDialog.show();
                            isBackButtonLocked = true;
                            repeatDelay = 0;
                            firstAttemptTime = System.currentTimeMillis();

                            Intent intent = Intents.getAddAwesomeIntent(getApplicationContext(), getReceiver(), data, signature, billing.getType());
                            startService(intent);
                        }
                    }
                });

            }
        };



        // The one-month plan is the baseline for savings. Without it, or if its price fails to
        // parse, every profit stays NaN and no row shows a saving.
        Product month1 = null;
        for(Product product : products){
            if(product.getType() == Product.Type.ADD_AWESOME_1_MONTH){
                month1 = product;
                break;
            }
        }
        Price month1Price = null;

        Log.v(TAG, "month1 product = "+month1);
        if (month1 != null)
            Log.v(TAG, "month1 product price = " + month1.getPrice());
        Log.v(TAG, "products size = " + products.size());

        double month1PriceValue = 0;
        if(month1 != null){

            String price = month1.getPrice();
            try {
                month1Price = Price.parse(price);
                month1PriceValue = month1Price.getValue();
            } catch (Exception e) {
                Log.e(TAG, "Currency parsing error: ", e);
                PelnoNexApplication.sendStackTrace(e);
            }

        }

        for(Product product : products)
        {
            String priceText = product.getPrice();
            double pricePerMonth = Double.NaN;
            double profit = Double.NaN;
            Price price = null;

            try
            {
                price = Price.parse(priceText);

                // Price per month divides the parsed total by the product's month count. For
                // example, a 3-month total of 6.00 gives 2.00 per month, and against a one-month
                // price of 3.00 the profit is (3.00 - 2.00) / 3.00, about 0.333.
                pricePerMonth = price.getValue() / product.getCount();
                if (month1Price != null)
                {
                    profit = (month1PriceValue - pricePerMonth) / month1Price.getValue();
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Currency parse error: ", e);
                PelnoNexApplication.sendStackTrace(e);
            }

            View rowView = createSubscriptionPlanRow(
                    product.getCount(), 
                    product.getPrice(),
                    profit,
                    pricePerMonth, 
                    product.getSale(),
                    price
            );
            // The tag is what the shared click listener reads to know which product to buy.
            rowView.setTag(product); // set product in a tag
            rowView.setOnClickListener(subscribeClickListener);

            llSubscr.addView(rowView);

        }

        // Runs after all rows are built and uses the sale values set by updateSaleInProducts.
        updateSaleIcon(products);

    }

    /**
     * Copies the sale value of each stored subscription purchase onto the first product whose type
     * matches its mapped purchase id. With no stored list, or a list without subscriptions,
     * products keep their own sale values.
     */
    private void updateSaleInProducts(List<Product> products)
    {
        PurchaseList purchaseList = Storage.instance.getPurchaseList();
        if(purchaseList == null || purchaseList.subscriptions == null){
            return;
        }

        for(PurchaseObject purchase : purchaseList.subscriptions){
            Product.Type type = ProductUtils.getTypeByGooglePurchaseId(purchase.purchaseId);
            for(Product product : products){
                if(type == product.getType()){
                    product.setSale(purchase.sale);
                    break;
                }
            }
        }

    }

    /**
     * Orders the plans 3 months, 1 month, 6 months, 1 year. Each product must have one of these
     * four types, because sortMap.get returns null for any other and unboxing that null would
     * throw.
     */
    private void sortProducts(List<Product> products)
    {
        final HashMap<Product.Type, Integer> sortMap = new HashMap<Product.Type, Integer>();
        sortMap.put(Product.Type.ADD_AWESOME_3_MONTHS, 0);
        sortMap.put(Product.Type.ADD_AWESOME_1_MONTH, 1);
        sortMap.put(Product.Type.ADD_AWESOME_6_MONTHS, 2);
        sortMap.put(Product.Type.ADD_AWESOME_1_YEAR, 3);

        Collections.sort(products, new Comparator<Product>() {
            @Override
            public int compare(Product lhs, Product rhs)
            {
                return sortMap.get(lhs.getType()) - sortMap.get(rhs.getType());
            }            
        });

    }

    /**
     * The ribbon fades in when any product has a sale above 0 and fades out otherwise. The
     * visibility checks keep the animation from replaying when the state has not changed.
     */
    private void updateSaleIcon(List<Product> products)
    {
        boolean isSale = false;
        for(Product product : products){
            if(product.getSale() > 0){
                isSale = true;
            }
        }
        if(isSale){
            if(ivSaleRibbon.getVisibility() != View.VISIBLE)
            	AnimUtils.show(ivSaleRibbon, R.anim.fade_in);
        }
        else{
            if(ivSaleRibbon.getVisibility() != View.GONE)
            	AnimUtils.hide(ivSaleRibbon, R.anim.fade_out);
        }
    }
	
	/**
	 * Builds one plan row. save and perMonth may be NaN, and priceFormatter may be null when the
	 * price could not be parsed; those cases hide the matching fields instead of showing them.
	 */
	private View createSubscriptionPlanRow(int monthNum, String total, double save, double perMonth, float sale, Price priceFormatter){
        @SuppressLint("InflateParams") 
        View rowView = inflater.inflate(R.layout.subscr_plan_row, null);

        PelnoNexApplication.setAppFont((ViewGroup) rowView, Storage.instance.getTypefaceHelvetica());
        
        TextView tvLabel = (TextView) rowView.findViewById(R.id.tvTitle);
        setHelvetica(tvLabel);
        // The month count picks the plural form and also fills the number into the label.
        tvLabel.setText(pluralResources.getQuantityString(R.plurals.awesome_month_plural, monthNum , monthNum));

        TextView tvTotal = (TextView) rowView.findViewById(R.id.tvPrice);
        setHelvetica(tvTotal);
        tvTotal.setText(total + " " + getString(R.string.awesome_total));
        
        TextView tvPerMonth = (TextView) rowView.findViewById(R.id.tvCostPerMonth);
        setHelvetica(tvPerMonth);

        TextView tvPerMonthText = (TextView) rowView.findViewById(R.id.tvCostPerMonthText);
        setHelvetica(tvPerMonthText);
        
        TextView tvOldPrice = (TextView) rowView.findViewById(R.id.tvOldPrice);
        
        // Per-month text is hidden without a parsed price. tvOldPrice is also hidden here, but the
        // sale branch below sets it again.
        if(Double.isNaN(perMonth) || priceFormatter == null)
        {
            tvPerMonth.setVisibility(View.INVISIBLE);
            tvPerMonthText.setVisibility(View.INVISIBLE);
            tvOldPrice.setVisibility(View.GONE);
        }else{
            tvPerMonth.setText(priceFormatter.format(perMonth));
            tvPerMonth.setVisibility(View.VISIBLE);
            tvPerMonthText.setVisibility(View.VISIBLE);
        }
        
        TextView tvSave = (TextView) rowView.findViewById(R.id.tvProfit);
        setHelvetica(tvSave);
        
        // Savings under 1% (save below 0.01) or NaN are hidden. Otherwise the fraction is shown as
        // a percent with at most one decimal and no forced zero: 0.3333 becomes 33.3% and 0.4
        // becomes 40%.
        if(Double.isNaN(save) || (save < 0.01) ){
            tvSave.setVisibility(View.INVISIBLE);
            rowView.findViewById(R.id.tvProfitText).setVisibility(View.INVISIBLE);
        }else{
            DecimalFormat formatPrecent = new DecimalFormat("#,#0.0");
            formatPrecent.setMinimumFractionDigits(0);
            tvSave.setText(formatPrecent.format((save * 100)) + "%");

            tvSave.setVisibility(View.VISIBLE);
        }

        // The divider only disappears when both the per-month price and the saving are hidden.
        if (tvSave.getVisibility() == View.INVISIBLE && tvPerMonth.getVisibility() == View.INVISIBLE)
        {
            rowView.findViewById(R.id.vDiv).setVisibility(View.INVISIBLE);
        }

        Resources res = getResources();

        // A sale colors the new price and, when a formatter exists, shows the struck-through
        // pre-sale monthly price. Both branches set the same bottom margin height.
        if(sale > 0){
            ViewGroup.LayoutParams params = rowView.findViewById(R.id.vMargin).getLayoutParams();
            params.height = res.getDimensionPixelSize(R.dimen.awesome_prices_row_sale_margin_bottom);
            
            // new prices
            tvPerMonth.setTextColor(res.getColor(R.color.awesome_1_color));
            tvPerMonthText.setTextColor(res.getColor(R.color.awesome_1_color));
            
            // strike old prices
            if(priceFormatter == null){
                tvOldPrice.setVisibility(View.GONE);
            }
            else{
                tvOldPrice.setVisibility(View.VISIBLE);
                setHelvetica(tvOldPrice);
                tvOldPrice.setPaintFlags(tvOldPrice.getPaintFlags() |
                    Paint.STRIKE_THRU_TEXT_FLAG
                );

                // The old price undoes the discount. With perMonth 2.00 and sale 0.2, it shows
                // 2.00 / 0.8 = 2.50. The division needs sale below 1.
                String oldPrice = priceFormatter.format((perMonth / (1-sale)));
                tvOldPrice.setText(oldPrice);
            }
        }
        else{
            ViewGroup.LayoutParams params = rowView.findViewById(R.id.vMargin).getLayoutParams();
            params.height = res.getDimensionPixelSize(R.dimen.awesome_prices_row_sale_margin_bottom);
            
            // new prices
            tvPerMonth.setTextColor(res.getColor(R.color.awesome_blue_text));
            tvPerMonthText.setTextColor(res.getColor(R.color.awesome_blue_text));

            tvOldPrice.setVisibility(View.GONE);
        }
        
        return rowView;
    }


	@SuppressWarnings("deprecation")
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// Replies are told apart by the request type in the bundle. Every branch except the error
		// path of type 105 ends in the super call.
		int requestType = resultData.getInt("com.pelnonex.service.REQUEST_TYPE");
		Log.d(getClass().getName(), "onReceiveResult: reqType = "+requestType+" resultCode="+resultCode);
		
		// With result code 3, a type 103 reply copies EXTRA_GLOW, and a type 102 reply copies
		// EXTRA_COLOR, into the stored awesomness. Nothing is copied when that object is null.
		if(requestType == 103){
				if(resultCode == 3){
					if(Storage.instance.getUserInfo().user.awesomness != null){
						Storage.instance.getUserInfo().user.awesomness.glow = resultData.getBoolean("com.pelnonex.EXTRA_GLOW");
					}
		        } 
		}
		else if(requestType == 102){
				if(resultCode == 3){
					if(Storage.instance.getUserInfo().user.awesomness != null){
						Storage.instance.getUserInfo().user.awesomness.color = resultData.getInt("com.pelnonex.EXTRA_COLOR");
					}
		        } 
		}
		else if(requestType == 105){
            // Any type 105 reply closes the dialog and unblocks back, whatever its result code.
            if(purchaseProgressDialog != null){
                purchaseProgressDialog.dismiss();
                purchaseProgressDialog = null;
            }
            isBackButtonLocked = false;
			if(resultCode == 3){
                if(billing != null){
                    String data = resultData.getString("com.pelnonex.EXTRA_DATA");
                    String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");
                    // The billing layer is given the same data and signature that were sent. After
                    // that, the user info is requested again.
                    billing.onProductProvisioned(data, signature);
                }

                Intent intent = Intents.getUserInfoIntent(getApplicationContext(), getReceiver(), Storage.instance.getMyId());
                startService(intent);

		    }
            else if(resultCode == 2){

                // The error code and info decide what happens next. The purchase data and
                // signature are kept final so that a delayed resend can reuse them.
                String errorCode = resultData.getString("com.pelnonex.service.EXTRA_ERROR_CODE");
                String errorInfo = resultData.getString("com.pelnonex.service.EXTRA_ERROR_INFO");
                final String data = resultData.getString("com.pelnonex.EXTRA_DATA");
                final String signature = resultData.getString("com.pelnonex.EXTRA_SIGNATURE");

                // Если прис-ла дата раньше, дубль чека, то уведомить
                //ActionNotification : Duplicate receipt.
                //code :  API_AccessViolation

                if("API_AccessViolation".equalsIgnoreCase(errorCode) && "duplicate receipt".equalsIgnoreCase(errorInfo)){
                    // A duplicate receipt is passed to onProductProvisioned just as a success is,
                    // and no resend follows.
                    billing.onProductProvisioned(data, signature);
                }
                else if((!"API_AccessDenied".equalsIgnoreCase(errorCode))&&
                        (!"API_AlreadyInUse".equalsIgnoreCase(errorCode))&&
                        (!"API_Rejected".equalsIgnoreCase(errorCode))){
                    // Resends for any error code other than the three listed, while time remains.
                    // For example, with repeatDelay at 1000 ms, a resend is scheduled only if now
                    // + 1000 ms is still before firstAttemptTime + 5 minutes. Each resend
                    // dialog-free blocks nothing: the dialog was already dismissed above.
                    if(firstAttemptTime + REPEAT_TIMEOUT > System.currentTimeMillis() + repeatDelay){
                        // The delayed task first checks that the activity is not finishing. It
                        // then raises repeatDelay before resending, so the next failure waits
                        // longer, and the resend uses Google Play as the billing type.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if(!isFinishing()){
                                    repeatDelay = repeatDelay + INCREASE_DELAY;
                                    Intent intent = Intents.getAddAwesomeIntent(getApplicationContext(), getReceiver(), data, signature, Billing.Type.GOOGLE_PLAY);
                                    startService(intent);
                                }
                            }
                        }, repeatDelay);
                    }
                }
                // This early return means the base class never sees these error replies.
                return;
            }
		}
		else if(requestType == 37){
            // A type 37 reply with result code 3 refreshes the status section, including the color
            // and glimmer selection.
            if(resultCode == 3){
            	updateView();
            } 
		}
		else if(requestType == 113){
            // A type 113 reply with result code 3 redraws the plan rows from the stored
            // subscriptions, picking up any new sale values.
            if(resultCode == 3){
            	updateProductList();
            }
		}
		
		// Every other reply, and each handled one except the type 105 error path, is also passed
		// on to the base class.
		super.onReceiveResult(resultCode, resultData);
	}
	


}
