/*
 * Shows a full-screen translucent dialog whose swipeable pager holds one card for each buyable
 * layout or filter in a static table. The constructor keeps only entries whose effect exists and
 * is either locked or allowed by showPurchased. The FiltersAdapter builds each card from
 * filtersToShow: a list of remote preview images, a name, a price button that passes the effect to
 * the purchase listener, and a header link that opens AwesomeSettingsActivity. Price views are
 * registered by name id while their card is alive, so updateProductList can refresh prices that
 * arrive after the cards were built.
 */
package com.pelnonex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.DisplayImageOptions;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.imageControl.ImageScaleType;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.activity.AwesomeSettingsActivity;
import com.pelnonex.billing.Product;
import com.pelnonex.processing.PhotoEffect;
import com.pelnonex.processing.PhotoEffectUtils;
import com.pelnonex.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dialog with cards of filters and layouts to buy.
 */
public class EffectBuyCardDialog extends Dialog {

    /** A name of the current class for logging. */
    private static final String TAG = "whp.EffectBuyCardDialog";
    /**
     * Each layout URL is built once, when the class is initialised, from the default locale at
     * that moment; a later locale change does not alter these constants. The same applies to the
     * six constants below.
     */
    private static final String URL_ZEN = createLayoutImageUrl("http://img.photocards.example/inapp/layouts/zen/");
    private static final String URL_COMIC = createLayoutImageUrl("http://img.photocards.example/inapp/layouts/comic/");
    private static final String URL_HIPSTER = createLayoutImageUrl("http://img.photocards.example/inapp/layouts/hipster/");
    private static final String URL_NEWS = createLayoutImageUrl("http://img.photocards.example/inapp/layouts/news/");
    private static final String URL_LETTER = createLayoutImageUrl("http://img.photocards.example/inapp/layouts/letter/");
    private static final String URL_DRAMA = createLayoutImageUrl("http://img.photocards.example/inapp/layouts/drama/");
    private static final String URL_QUOTE = createLayoutImageUrl("http://img.photocards.example/inapp/layouts/quote/");
    /** Number of cards kept on each side of the current one in the view pager. */
    private static final int OFFSCREEN_PAGE_LIMIT = 2;
    /** All filters and layouts that can be bought. */
    private static final FilterDescription[] FILTERS_TO_BUY = {
            new FilterDescription(R.string.layout_zen, R.string.layout_buy_zen, URL_ZEN, 4),
            new FilterDescription(R.string.layout_comic, R.string.layout_buy_comic, URL_COMIC, 3),
            new FilterDescription(R.string.layout_hipster, R.string.layout_buy_hipster, URL_HIPSTER, 4),
            new FilterDescription(R.string.layout_news, R.string.layout_buy_news, URL_NEWS, 3),
            new FilterDescription(R.string.layout_letter, R.string.layout_buy_letter, URL_LETTER, 4),
            new FilterDescription(R.string.layout_drama, R.string.layout_buy_drama, URL_DRAMA, 4),
            new FilterDescription(R.string.layout_quote, R.string.layout_buy_quote, URL_QUOTE, 3),

            new FilterDescription(R.string.filter_mojito, R.string.filters_buy_mojito, "http://img.photocards.example/inapp/filters/mojito/", 10),
            new FilterDescription(R.string.filter_pinecone, R.string.filters_buy_pinecone, "http://img.photocards.example/inapp/filters/pinecone/", 7),
            new FilterDescription(R.string.filter_sunday, R.string.filters_buy_sunday, "http://img.photocards.example/inapp/filters/sunday/", 10),
            new FilterDescription(R.string.filter_sunfall, R.string.filters_buy_sunfall, "http://img.photocards.example/inapp/filters/sunfall/", 7),
            new FilterDescription(R.string.filter_viola, R.string.filters_buy_viola, "http://img.photocards.example/inapp/filters/viola/", 10),
            new FilterDescription(R.string.filter_leafless, R.string.filters_buy_leafless, "http://img.photocards.example/inapp/filters/leafless/", 8),
            new FilterDescription(R.string.filter_marine, R.string.filters_buy_marine, "http://img.photocards.example/inapp/filters/marine/", 10),
            new FilterDescription(R.string.filter_jango, R.string.filters_buy_jango, "http://img.photocards.example/inapp/filters/jango/", 10),
            new FilterDescription(R.string.filter_fibre, R.string.filters_buy_fibre, "http://img.photocards.example/inapp/filters/fibre/", 9),
            new FilterDescription(R.string.filter_fiery, R.string.filters_buy_fiere, "http://img.photocards.example/inapp/filters/fiery/", 10),
            new FilterDescription(R.string.filter_mild, R.string.filters_buy_mild, "http://img.photocards.example/inapp/filters/mild/", 10),
            new FilterDescription(R.string.filter_raincoat, R.string.filters_buy_raincoat, "http://img.photocards.example/inapp/filters/raincoat/", 8),
            new FilterDescription(R.string.filter_holla, R.string.filters_buy_holla, "http://img.photocards.example/inapp/filters/holla/", 10)
    };
    /** A filter list to show in dialog. */
    private List<FilterDescription> filtersToShow = new ArrayList<FilterDescription>();
    /** A activity. */
    private Activity activity;
    /**
     * Loads both the arrow drawables on the first card and the remote preview images in every card
     * list.
     */
    private ImageLoader imageLoader;
    /** Layout inflater. */
    private LayoutInflater inflater;
    /** Viewpager with filter cards. */
    private CustomViewPager viewPager;
    /**
     * Set at the end of the constructor, which throws if the listener is null, so price clicks can
     * call it without a check.
     */
    private ProcessingPurchaseListener processingPurchaseListener;
    private FiltersAdapter filtersAdapter;
    /**
     * Cleared by the first card instantiated while sliding is enabled, so the swipe-hint arrows
     * flash on that one card only.
     */
    private boolean isFirstShow = true;
    /**
     * Mirrors the pager's sliding flag so instantiateItem can skip the swipe-hint arrows when
     * swiping is off.
     */
    private boolean isSlidingEnable = true;

    /**
     * Receives the effect whose price button was tapped; the dialog dismisses itself right after
     * the call.
     */
    public interface ProcessingPurchaseListener {
        /**
         * Called when user buy filter/layout separately.
         * @param processing purchased processing.
         */
        public void buyProcessing(PhotoEffect processing);
    }

    /**
     * The context is cast to Activity, so any other context throws ClassCastException. A
     * currentProcessingId of -1 opens the first card; any other value must resolve to an effect
     * through getProcessingByInnerId.
     */
    public EffectBuyCardDialog(Context context, int currentProcessingId, boolean showPurchased, ProcessingPurchaseListener processingPurchaseListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        
        // Checked before any view is built, so a bad argument fails fast instead of on the first
        // price tap.
        if(processingPurchaseListener == null){
        	throw new NullPointerException("Processing purchase listener is null");
        }
        
        this.activity = (Activity) context;
        imageLoader = ImageLoader.getWrappedInstance(activity);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        viewPager = new CustomViewPager(getActivity());
        // ARGB colour: alpha 0x88 over black gives a half-transparent dim behind the cards.
        viewPager.setBackgroundColor(0x88000000);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(params);
        setContentView(viewPager);
        // With a limit of 2, up to five cards exist at once: the current one plus two on each
        // side. These are the cards whose price views updateProductList can refresh.
        viewPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);

        for (FilterDescription desc : FILTERS_TO_BUY) {
            PhotoEffect processing = PhotoEffectUtils.getProcessingByNameId(desc.nameId);
            // An entry with no matching effect is skipped. With showPurchased false, an unlocked
            // effect is also skipped, so the pager shows only locked ones.
            if (processing != null && (showPurchased || processing.isLocked())) {
                filtersToShow.add(desc);
            }
        }
        // The adapter reads filtersToShow, so the list must be complete before this point.
        filtersAdapter = new FiltersAdapter();
        viewPager.setAdapter(filtersAdapter);
        int indexOfCurrent = 0;
        if(currentProcessingId != -1){
        	// Falls back to 0 when the requested effect is not among the shown cards, for example
        	// one already unlocked while showPurchased is false.
        	indexOfCurrent = findPositionByProcessingId(currentProcessingId);
        }
        viewPager.setCurrentItem(indexOfCurrent);
        
        this.processingPurchaseListener = processingPurchaseListener;
    }

    /**
     * Also affects the swipe-hint arrows, but only for cards instantiated after this call while
     * isFirstShow is still true.
     */
    public void setSliding(boolean enable) {
        isSlidingEnable = enable;
        viewPager.setSlidingEnabled(enable);
    }
    
    /**
     * Compares by name resource, the key FilterDescription shares with PhotoEffect. The lookup
     * result is dereferenced without a check, so the id must resolve to an effect. An effect with
     * no card yields position 0.
     */
    private int findPositionByProcessingId(int currentProcessingId){
    	PhotoEffect processing = PhotoEffectUtils.getProcessingByInnerId(currentProcessingId);
    	for(int i = 0; i < filtersToShow.size(); i++){
    		if(processing.getNameRes() == filtersToShow.get(i).nameId){
    			return i;
    		}
    	}
    	return 0;
    }

    /**
     * Dismisses first, then starts the settings screen with request code 105, so the result
     * reaches the hosting activity's onActivityResult rather than this dialog.
     */
    private void onAwesomeBuyClick() {
        dismiss();
        Intent intent = new Intent(getActivity(), AwesomeSettingsActivity.class);
        intent.putExtra("com.pelnonex.EXTRA_IS_FROM_PREVIEW_ACTIVITY", true);
        getActivity().startActivityForResult(intent, 105);
        // Slides the new screen in from the bottom while the current one stays put during the
        // transition.
        getActivity().overridePendingTransition(R.anim.slide_in_bottom_parent, R.anim.empty);
    }

    /**
     * Tolerates a null view, so a card layout lacking the view is skipped silently.
     */
    private void setHelvetica(TextView tv) {
        if (tv != null) {
            tv.setTypeface(Storage.instance.getTypefaceHelvetica());
        }
    }

    /**
     * Uses the bold typeface and also requests the BOLD style, so the text still renders bold if
     * the typeface itself lacks it.
     */
    private void setHelveticaBold(TextView tv) {
        if (tv != null) {
            tv.setTypeface(Storage.instance.getTypefaceHelveticaBold(), Typeface.BOLD);
        }
    }
    
    /**
     * Builds an arrow-shaped background: a rectangle with a triangle pointing right at its end.
     * Despite the names, heightBg is the horizontal size and widthBg the vertical one. Both step
     * and widthBg read the same dimension, so the triangle is as deep as the shape is tall. For
     * example, with 100 and 20, the rectangle spans 0..80 by 0..20 and the triangle runs (80,0) to
     * (100,10) to (80,20).
     */
    private Drawable getBuyAwesomeBackground(){
    	 Resources res = getActivity().getResources();
    
         int heightBg = res.getDimensionPixelSize(R.dimen.filter_by_card_buy_awesome_width);
         int step = res.getDimensionPixelSize(R.dimen.filter_by_card_buy_awesome_triangle_width);
         int widthBg = res.getDimensionPixelSize(R.dimen.filter_by_card_buy_awesome_triangle_width);
         
         Path p = new Path();
         p.addRect(0, 0, heightBg - step, widthBg, Path.Direction.CW);

         p.moveTo(heightBg - step, 0);
         p.lineTo(heightBg, widthBg / 2.0F);
         p.lineTo(heightBg - step, widthBg);
         p.lineTo(heightBg - step, 0);
         // PathShape scales the path from this 100-by-20-style standard size to whatever bounds
         // the view gives the drawable.
         PathShape ps = new PathShape(p, heightBg, widthBg);
         ShapeDrawable d = new ShapeDrawable(ps);
         Paint paint = d.getPaint();
         paint.setColor(res.getColor(R.color.filter_buy_card_awesome_buy_bg));
         return d;
    }
    
    /**
     * setBackground exists only from API 16, so older devices use the deprecated
     * setBackgroundDrawable.
     */
    private void setBackgroundToView(View view, Drawable bg){
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	    	view.setBackground(bg);
    	} else {
    		view.setBackgroundDrawable(bg);
    	}
    }

    /**
     * The listener runs before dismiss, so it still sees the dialog showing.
     */
    private void buyProcessing(PhotoEffect processing) {
    	processingPurchaseListener.buyProcessing(processing);
    	dismiss();
    }

    /**
     * Update lists of {@link TextView} that displays
     * price of {@link Product} from {@link PhotoEffect}.
     */
    public void updateProductList() {
    	// Only cards currently instantiated are in the registry. Cards built later read the
    	// current price themselves in instantiateItem, so nothing is lost for them.
    	Log.v(TAG, "updateProductList");
        // Updating product list.
        if (filtersAdapter != null) {
            SparseArray<TextView> tvPricesByNameId = filtersAdapter.tvPricesByNameId;
            for (int i = 0; i < tvPricesByNameId.size(); i++) {
                TextView tvPrice = tvPricesByNameId.valueAt(i);// Getting price text view.
                int nameId = tvPricesByNameId.keyAt(i);// Getting name id for linking Photo Processing and Text View.
                PhotoEffect processing = PhotoEffectUtils.getProcessingByNameId(nameId);// Finding processing linked name id.
                // The product may be null here; canBuyProcessing then returns false, so getPrice
                // below only runs on a non-null product.
                Product product = processing.getProduct();// Finding Product from processing.
                if (canBuyProcessing(processing)) {// If this product can be bought.
                    tvPrice.setVisibility(View.VISIBLE);// When product was not bought then show price.
                    String price = product.getPrice();
                    tvPrice.setText(price);// Update displayed price.
                } else {
                    tvPrice.setVisibility(View.GONE);// Otherwise hide price text view.
                }
            }
        }
    }

    protected Activity getActivity() {
        return activity;
    }

    /**
     * Returns true only when three things hold: the product has a non-empty price, the effect is
     * locked, and the user is not awesome. A null product leaves price null, and TextUtils.isEmpty
     * treats null like "" and returns false.
     */
    private boolean canBuyProcessing(PhotoEffect processing) {
        String price = null;
        if(processing.getProduct() != null){
        	price = processing.getProduct().getPrice();
        }
        return !TextUtils.isEmpty(price) && processing.isLocked() && !Storage.instance.getUserInfo().user.isAwesome();
    }

    /**
     * Creates card views on demand for the pager. It also keeps tvPricesByNameId in step with
     * which cards currently exist.
     */
    private class FiltersAdapter extends PagerAdapter {

        /** Array of {@link TextView} that displays price of filter/layout.
         * {@link TextView} linked with nameId of filter. */
        private SparseArray<TextView> tvPricesByNameId = new SparseArray<>();

        @Override
        public int getCount() {
            return filtersToShow.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the card view itself as the key object, so identity of the
            // view is the match.
            return view.equals(o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Not attached here because the pager needs the view added once, at the end of this
            // method.
            View view = inflater.inflate(R.layout.filter_buy_card, container, false);
            final FilterDescription desc = filtersToShow.get(position);

            // When it's first filter to buy then shows some arrows to swipe through filter cards.
            if (isFirstShow && isSlidingEnable) {
                // The arrows are loaded and animated only on the first qualifying card; on other
                // cards they keep their layout visibility.
                final CacheableImageView arrowLeft = (CacheableImageView) view.findViewById(R.id.ivArrowLeft);
                final CacheableImageView arrowRight = (CacheableImageView) view.findViewById(R.id.ivArrowRight);
                imageLoader.loadImage(getContext().getResources(), R.drawable.ic_filter_arrow_left, arrowLeft);
                imageLoader.loadImage(getContext().getResources(), R.drawable.ic_filter_arrow_right, arrowRight);

                // One Animation instance drives both arrows. The listener shows them at start and
                // hides them at end, so they are visible only while it plays.
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.flashing);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        arrowLeft.setVisibility(View.VISIBLE);
                        arrowRight.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        arrowLeft.setVisibility(View.GONE);
                        arrowRight.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                arrowLeft.startAnimation(anim);
                arrowRight.startAnimation(anim);
                isFirstShow = false;
            }

            ListView lvContent = (ListView) view.findViewById(R.id.list);
            View headerView = inflater.inflate(R.layout.filter_buy_card_header, null);
            // The header is added before setAdapter, which older ListView versions require for
            // header views.
            lvContent.addHeaderView(headerView);
            View footerView = new View(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            footerView.setLayoutParams(params);
            // The footer has zero height, so it adds a list item without visible space.
            lvContent.addFooterView(footerView);
            // The list shows desc.imageCount previews under desc.previewUrl, after the header that
            // holds the description and the awesome link.
            lvContent.setAdapter(new PreviewAdapter(desc.previewUrl, desc.imageCount));

            TextView tvFilterName = (TextView) view.findViewById(R.id.tvName);
            setHelveticaBold(tvFilterName);
            // nameId is a string resource, so setText(int) resolves it in the current locale.
            tvFilterName.setText(desc.nameId);

            final TextView tvFilterPrice = (TextView) view.findViewById(R.id.tvPrice);
            setHelveticaBold(tvFilterPrice);
            final PhotoEffect processing = PhotoEffectUtils.getProcessingByNameId(desc.nameId);
            // A price shown at creation may change later through updateProductList, via the
            // registry entry added below.
            if (canBuyProcessing(processing)) {
                tvFilterPrice.setVisibility(View.VISIBLE);
                String price = processing.getProduct().getPrice();
                tvFilterPrice.setText(price);
            } else {
                tvFilterPrice.setVisibility(View.GONE);
            }
            // The listener is set even when the price is hidden; a GONE view receives no taps, so
            // buying is possible only while a price shows.
            tvFilterPrice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    buyProcessing(processing);
                }
            });
            // Keyed by name id, which is unique across the table, so each live card has exactly
            // one entry.
            tvPricesByNameId.append(desc.nameId, tvFilterPrice);

            TextView tvBuyAwesome = (TextView) headerView.findViewById(R.id.tvBuyAwesome);
            setHelvetica(tvBuyAwesome);
            // A new drawable is built per card, so cards do not share drawable state.
            setBackgroundToView(tvBuyAwesome, getBuyAwesomeBackground());
            tvBuyAwesome.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onAwesomeBuyClick();
                }
            });

            TextView tvFilterDescription = (TextView) headerView.findViewById(R.id.tvDescription);
            setHelvetica(tvFilterDescription);
            tvFilterDescription.setText(desc.descriptionRes);

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropping the entry keeps updateProductList from touching views of cards the pager
            // has discarded.
            FilterDescription desc = filtersToShow.get(position);
            tvPricesByNameId.remove(desc.nameId);
            container.removeView((View) object);
        }
    }

    /**
     * Lists count preview images whose URLs are numbered from 1 under a base URL.
     */
    private class PreviewAdapter extends BaseAdapter {
        private DisplayImageOptions imageOptions;

        private String url;
        private int count;

        PreviewAdapter(String url, int count) {
            this.url = url;
            this.count = count;

            // Starts from a copy of the shared big-image options. Before API 14 it also scales by
            // powers of two and shrinks to a memory-safe square to limit bitmap memory.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder(com.pelnonex.Storage.instance.bigImageLoadingOptions);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            	builder.imageScaleType(ImageScaleType.POWER_OF_2);
                int shrinkSize = getActivity().getResources().getDimensionPixelSize(R.dimen.filter_by_card_preview_size_memory_safe);
                int[] shrinkTo = new int[]{shrinkSize, shrinkSize};
                builder.setShrinkTo(shrinkTo);
                builder.setMemorySafe(true);
            }
            // Cached in memory so recycled rows that scroll back reuse the decoded image.
            builder.cacheInMemory();
            imageOptions = builder.build();
        }
      

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public String getItem(int position) {
            // Numbers images from 1. For example, position 0 with the mojito base gives
            // ".../filters/mojito/1.jpg"; for the zen layout in English it gives
            // ".../layouts/zen/en/1.jpg".
            return url + (position + 1) + ".jpg";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; only new rows get the fixed preview height and
            // FIT_CENTER scaling.
            CacheableImageView view = (CacheableImageView) convertView;
            if (view == null) {
            	view = new CacheableImageView(getActivity());
                int previewSize = getActivity().getResources().getDimensionPixelSize(R.dimen.filter_by_card_preview_size);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewSize);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setLayoutParams(params);
            }
            // Runs on every bind, so a recycled row is reloaded with the URL for its new position.
            imageLoader.loadImage(getItem(position), view, imageOptions);
            return view;
        }
    }

    /** DTO class for lists of images(previews) */
    private static class FilterDescription {

        /**
         * A cards images.
         */
        private String previewUrl;
        /**
         * Count of previews.
         */
        private int imageCount;
        /**
         * A resource id of description for filter.
         */
        private int descriptionRes;
        /**
         * A resource id of filter name.
         */
        private int nameId;

        /**
         * @param previewUrl base url of cards preview. Layout urls end with a language folder,
         * see {@link EffectBuyCardDialog#URL_ZEN}.
         * */
        private FilterDescription(int nameRes, int descriptionRes, String previewUrl, int imageCount) {
            // The name resource is stored as nameId, the key used for effect lookups and the price
            // registry.
            this.nameId = nameRes;
            this.descriptionRes = descriptionRes;
            this.previewUrl = previewUrl;
            this.imageCount = imageCount;
        }
    }

    /**
     * Only a default locale whose ISO 639-2 code is "rus" gets the "ru" folder. Every other
     * language, for example "eng" or "deu", gets "en", so ".../zen/" becomes ".../zen/en/".
     */
    private static String createLayoutImageUrl(String baseUrl){
    	String lang = Locale.getDefault().getISO3Language();
    	// Logs the detected language, which shows which folder the layout previews come from.
    	Log.v(TAG, lang);
    	if("rus".equalsIgnoreCase(lang)){
    		return baseUrl + "ru" +"/";
    	}else{
    		return baseUrl + "en"+"/";
    	}
    }
}
