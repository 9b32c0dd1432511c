/*
 * Turns smiley text codes in chat messages into inline bitmap images, and builds remote image URLs
 * for the numbered sticker packs. The process-wide instance is created by init(Context), which
 * loads every text, pack and tab array from resources, and is then read through getInstance().
 * addSmileySpans matches the precompiled pattern against the text, looks each match up in the
 * text-to-drawable map and attaches a scaled ImageSpan. Sticker URLs come from a "pack.pose" code
 * or a pack and pose pair: the pack's offset is added to the pose, and a density folder is picked
 * from the screen's densityDpi.
 */
package com.pelnonex;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.Utils;
import com.pelnonex.loader.GifGenerator;
import com.pelnonex.loader.ImageGenerator;
import com.pelnonex.view.ContentView;
import com.pelnonex.view.content.CacheableComposeContent;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * SmileyParser is responsible to transform smile code into images
 *
 */
public class SmileyParser {
	
    public static final int GIRL      = 0;
    public static final int PICTORIAL = 1;
    public static final int BELKA 	  = 2;
    public static final int LEMUR     = 3;
    public static final int MOUSE     = 4;
    public static final int PANDA     = 5;
    public static final int FRIENDS   = 6;

    /**
     * Each entry of this string array pairs by index with DEFAULT_SMILEY_RES_IDS, so entry i is
     * drawn with drawable i.
     */
    public static final int DEFAULT_SMILEY_TEXTS = R.array.default_smiley_texts;

    /**
     * Holds 23 drawable ids in Smileys order; the text array must have exactly this many entries
     * or the constructor throws.
     */
    public static final int[] DEFAULT_SMILEY_RES_IDS = {
        Smileys.getSmileyResource(0), Smileys.getSmileyResource(1), Smileys.getSmileyResource(2),
        Smileys.getSmileyResource(3), Smileys.getSmileyResource(4), Smileys.getSmileyResource(5),
        Smileys.getSmileyResource(6), Smileys.getSmileyResource(7), Smileys.getSmileyResource(8),
        Smileys.getSmileyResource(9), Smileys.getSmileyResource(10), Smileys.getSmileyResource(11),
        Smileys.getSmileyResource(12), Smileys.getSmileyResource(13), Smileys.getSmileyResource(14),
        Smileys.getSmileyResource(15), Smileys.getSmileyResource(16), Smileys.getSmileyResource(17),
        Smileys.getSmileyResource(18), Smileys.getSmileyResource(19), Smileys.getSmileyResource(20),
        Smileys.getSmileyResource(21), Smileys.getSmileyResource(22)
    };
    
    private final Context mContext;
    private final String[] mSmileyTexts;
    private final Pattern mPattern;
    /**
     * Maps each smiley text to its drawable id; addSmileySpans relies on every pattern match being
     * a key here.
     */
    private final HashMap<String, Integer> mSmileyToRes;
    /**
     * The pack arrays from here on are indexed by pack number, and getSmileUrl reads keys and
     * types with the same index.
     */
    private final String[] mTypes;
    private final String[] mPackageKeys;
    private final int[] mCount;
    private final int[] mOffsets;
    private final int[] mOrder;
    private final int[] mSmileTabsNormal;
    private final int[] mSmileTabsPressed;
    /**
     * Stays null until init runs, so getInstance callers depend on init having been called first.
     */
    private static SmileyParser sInstance;
    
    private static final SparseArray<String> mDensityPrefs = new SparseArray<String>();
    private static final SparseArray<String> mSmallerDensityPrefs = new SparseArray<String>();
    
    // Maps screen densities to the density folder used in the smile urls
    static {
        mDensityPrefs.append(DisplayMetrics.DENSITY_LOW, "mdpi");
        mDensityPrefs.append(DisplayMetrics.DENSITY_MEDIUM, "mdpi");
        mDensityPrefs.append(DisplayMetrics.DENSITY_TV, "hdpi");
        mDensityPrefs.append(DisplayMetrics.DENSITY_HIGH, "hdpi");
        mDensityPrefs.append(DisplayMetrics.DENSITY_XHIGH, "xhdpi");
        mDensityPrefs.append(DisplayMetrics.DENSITY_XXHIGH, "xhdpi");
        mDensityPrefs.append(DisplayMetrics.DENSITY_XXXHIGH, "xhdpi");
        
        // Gives one density step smaller than mDensityPrefs for small images; for example
        // DENSITY_HIGH gives "mdpi" here but "hdpi" in the regular map.
        mSmallerDensityPrefs.append(DisplayMetrics.DENSITY_LOW, "mdpi");
        mSmallerDensityPrefs.append(DisplayMetrics.DENSITY_MEDIUM, "mdpi");
        mSmallerDensityPrefs.append(DisplayMetrics.DENSITY_TV, "mdpi");
        mSmallerDensityPrefs.append(DisplayMetrics.DENSITY_HIGH, "mdpi");
        mSmallerDensityPrefs.append(DisplayMetrics.DENSITY_XHIGH, "hdpi");
        mSmallerDensityPrefs.append(DisplayMetrics.DENSITY_XXHIGH, "hdpi");
        mSmallerDensityPrefs.put(DisplayMetrics.DENSITY_XXXHIGH, "xhdpi");
    }

    /**
     * Returns null before init has run.
     */
    public static SmileyParser getInstance() {
        return sInstance;
    }

    /**
     * Each call builds a new parser, reloading every resource array, and replaces the earlier
     * instance.
     */
    public static void init(Context context) {
        sInstance = new SmileyParser(context);
    }

    private SmileyParser(Context context) {
        //---------------------
        // initialization
        //---------------------
        mContext = context;
        mSmileyTexts = mContext.getResources().getStringArray(DEFAULT_SMILEY_TEXTS);
        // Runs before buildPattern, and its length check throws unless there are exactly 23 texts,
        // so the pattern is never built from an empty array.
        mSmileyToRes = buildSmileyToRes();
        mPattern = buildPattern();
        
        Resources res = mContext.getResources();
        
        //------------------------
        // initialize pack fields
        //------------------------
        mTypes = res.getStringArray(R.array.awesome_smile_pack_type);
        mPackageKeys = res.getStringArray(R.array.awesome_smile_pack_key);
        mCount = res.getIntArray(R.array.awesome_smile_pack_count);
        mOffsets = res.getIntArray(R.array.awesome_smile_pack_offset);
        mOrder = res.getIntArray(R.array.awesome_smile_pack_order);
        
        //------------------------
        // initialize tab fields
        //------------------------
        TypedArray tabNormal = res.obtainTypedArray(R.array.awesome_smile_tab_normal);
        TypedArray tabPressed = res.obtainTypedArray(R.array.awesome_smile_tab_pressed);
        mSmileTabsNormal = new int[tabNormal.length()];
        mSmileTabsPressed = new int[tabPressed.length()];
        
        // Normal and pressed tab ids share an index per pack, so unequal lengths are rejected
        // before the copy loop reads both arrays at each i.
        if (mSmileTabsNormal.length != mSmileTabsPressed.length) {
            throw new IllegalArgumentException("Count of normal tabs must be equal count of pressed tabs");
        }
        
        for (int i = 0; i < tabNormal.length(); i++) { 
            // An entry that is not a resource reference gives 0 here, the same value the tab
            // getters return for a negative pack.
            mSmileTabsNormal[i] = tabNormal.getResourceId(i, 0);
            mSmileTabsPressed[i] = tabPressed.getResourceId(i, 0);
        }
        
    }

    /**
     * If two texts are equal, the later index overwrites the earlier one, so that text always
     * shows the later drawable.
     */
    private HashMap<String, Integer> buildSmileyToRes() {
        if (DEFAULT_SMILEY_RES_IDS.length != mSmileyTexts.length) {
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }

        HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>(mSmileyTexts.length);
        for (int i = 0; i < mSmileyTexts.length; i++) {
            smileyToRes.put(mSmileyTexts[i], DEFAULT_SMILEY_RES_IDS[i]);
        }

        return smileyToRes;
    }

    /**
     * Alternatives are tried in array order at each position, so when one text is a prefix of
     * another, the one listed first wins; for example texts ":)" and ":-)" give
     * "(\Q:)\E|\Q:-)\E)".
     */
    private Pattern buildPattern() {
        StringBuilder patternString = new StringBuilder(mSmileyTexts.length * 3);

        
        //-----------------------------------------------------------
        // the regular expression has to look like this:
        // (:\-?\)|:\-?D|:\-?\()
        // where is each smiley separated by |
        //-----------------------------------------------------------
        patternString.append('(');
        for (String s : mSmileyTexts) {
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        // Swaps the trailing '|' left by the loop for the closing parenthesis; the starting
        // capacity of three chars per text is only a sizing guess.
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        return Pattern.compile(patternString.toString());
    }

    /**
     * Convert text to copy with embedded smiley images
     * 
     * @param text The original text.
     */
    public Spannable addSmileySpans(CharSequence text) {
        // With the default factor, a 40x40 smiley bitmap is drawn at 30x30.
        return addSmileySpans(text, 0.75);
    }
    
    /**
     * Convert text to copy with embedded smiley images
     * 
     * @param text The original text.
     * @param smallSize The new image size zoom.
     */
    public Spannable addSmileySpans(CharSequence text, double smallSize) {
        final SpannableStringBuilder builder;
        
        //-----------------------------------------
        // if text is already SpannableStringBuilder
        // then use that directly
        //-----------------------------------------
        if (text instanceof SpannableStringBuilder) {
            // A builder passed in gets its spans added in place and is returned as the same
            // object.
            builder = (SpannableStringBuilder) text;
        } else {
            builder = new SpannableStringBuilder(text);
        }

        // Matching runs over the original text; when a copy was made it has the same characters,
        // so match offsets line up with the builder.
        Matcher m = mPattern.matcher(text);
        while (m.find()) {
            String s = m.group();

            // Every match is one of the quoted map keys, so the lookup is never null and unboxing
            // succeeds.
            int smileyRes = mSmileyToRes.get(s);
            // Each match decodes and scales its own bitmap, with no caching, so a text with ten
            // smileys makes ten bitmaps.
            builder.setSpan(new ImageSpan(mContext, resizeDrawable(smileyRes, smallSize)),
                    m.start(), m.end(), 
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
    
    /**
     * Resize local smiley
     * 
     * @param res Drawable resource
     * @param smallSize Scale size
     * @return The scaled bitmap.
     */
    private Bitmap resizeDrawable(int res, double smallSize) {
        // The cast requires a bitmap drawable, so every entry in Smileys must be a plain bitmap
        // resource.
        Bitmap bitmap = ((BitmapDrawable)mContext.getResources().getDrawable(res)).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The cast truncates, so a 25 pixel side at 0.75 gives 18.75 and becomes 18; a factor that
        // rounds a side to 0 makes createScaledBitmap throw.
        return Bitmap.createScaledBitmap(bitmap, (int)(width * smallSize), (int) (height * smallSize), true);
    }

    /**
     * @return the smile text as in chat.
     */
    public String getSmileText(int pose) {
        // pose indexes the 23 default smiley texts, from 0 to 22.
        return mSmileyTexts[pose];
    }
    
    /**
     * @return count of smiles in the pack.
     */
    public int getSmileCount(int whichPack) {
        return mCount[whichPack];
    }
    
    /**
     * @return the url of the smaller image for a code like "0.1", or null if
     * the code contains no dot. Compare to getSmileUrl(String).
     */
    public String getSmallSmileUrl(String code) {
    	// Only the first dot splits the code, so "2.5" gives pack 2 and pose 5; a non-numeric part
    	// makes parseInt throw NumberFormatException.
    	int index = code.indexOf(".");
    	
    	if (index == -1) {
    		return null;
    	} else {
    		return getSmallSmileUrl(Integer.parseInt(code.substring(0, index)), 
    				Integer.parseInt(code.substring(index + 1)));
    	}
    	
    }
    
    /**
     * Works like getSmileUrl(int, int) but takes the folder from the smaller density map.
     */
    public String getSmallSmileUrl(int pack, int pos){
		int density = mContext.getResources().getDisplayMetrics().densityDpi;
		String densityPref = mSmallerDensityPrefs.get(density);
		
		if (densityPref == null) {
			// A density missing from the small map falls back to the regular map's DENSITY_XXHIGH
			// entry, "xhdpi", not to a smaller folder.
			densityPref = mDensityPrefs.get(DisplayMetrics.DENSITY_XXHIGH);
		}
		
		// Only packs at or past the key count give null; this runs after the density lookup, so
		// that lookup is done either way.
		if(pack >= mPackageKeys.length){
			return null;
		}
	
		// The pack's offset is added to pos here, and getSmileUrl(int, int, String) then adds one
		// more for the file number.
		return getSmileUrl(pack, getOffset(pack) + pos, densityPref);
    }

    /**
     * @return the url of the image for the given pack and pose, or null for
     * an unknown pack. Compare to getSmallSmileUrl(int, int).
     */
    public String getSmileUrl(int pack, int pos){
    	// A density missing from the map, such as a nonstandard densityDpi, uses the
    	// DENSITY_XXHIGH entry.
    	int density = mContext.getResources().getDisplayMetrics().densityDpi;
    	String densityPrefs = mDensityPrefs.get(density);
    	
    	if (densityPrefs == null) {
    		densityPrefs = mDensityPrefs.get(DisplayMetrics.DENSITY_XXHIGH);
    	}
    	
    	return pack >= mPackageKeys.length ? null : getSmileUrl(pack, getOffset(pack) + pos, densityPrefs);
    }
    
    /**
     * @param code Generated code for smily.
     * @return A full path for smile.
     */
    public String getSmileUrl(String code) {
    	// Splits the code on the first dot as packSmile writes it; "3.7" resolves to
    	// getSmileUrl(3, 7).
    	int index = code.indexOf(".");

    	if (index == -1) {
    		return null;
    	} else {
    		return getSmileUrl(Integer.parseInt(code.substring(0, index)), 
    				Integer.parseInt(code.substring(index + 1)));
    	}
    }
    
	/**
	 * The path is density folder, pack key, then key plus a two-digit number and the pack's type;
	 * for pack key "abc", type "png", density "xhdpi" and pos 4 it ends in "xhdpi/abc/abc_05.png".
	 */
	private String getSmileUrl(int pack, int pos, String densityPrefs) {
		String packKey = mPackageKeys[pack];
		String type = mTypes[pack];
		
		return String.format(Locale.US, "http://img.sample-host.example/stickers/android/%s/%s/%s_%02d.%s", densityPrefs, packKey, packKey, pos + 1, type);
	}
	
    /**
     * This is the code presentation of the smile: "i.j". 
     * <ul>
     * <li> i = pack.no
     * <li> j = pose.no
     * </ul>
     * 
     */
    public String packSmile(int pack, int pose){
        // Locale.US keeps the digits ASCII so the dot-splitting parsers can read the code back;
        // packSmile(3, 7) gives "3.7".
        return String.format(Locale.US, "%d.%d", pack, pose);
    }
    
    /**
     * @return the index of the pack with the given key, or -1 if there is none.
     */
    public int getPackNo(String packKey){
        // Compares without regard to case and returns the first matching index.
        for(int i = 0; i < mPackageKeys.length; i++){
            if(mPackageKeys[i].equalsIgnoreCase(packKey)) return i;
        }
        return -1;
    }
    
    /**
     * @return the offset for the smile pack.
     */
    public int getOffset(int pack){
    	// A pack past the end of the offsets array gets offset 0, so its poses are numbered from
    	// the start.
    	return pack >= mOffsets.length ? 0 : mOffsets[pack];
    }
    
    /**
     * @return the order for smile packs.
     */
    public int[] getOrder(){
    	// Returns the field itself, so a caller that writes into the array changes the order for
    	// every later caller.
    	return mOrder;
    }
    
    /**
     * @return the normal tab resource for the smile pack.
     */
    public int getTabNormalResId(int pack){
    	// A negative pack, such as getPackNo's -1 for an unknown key, gives 0 instead of an index.
    	return pack < 0 ? 0 : mSmileTabsNormal[pack];
    }
    
    /**
     * @return the pressed tab resource for the smile pack.
     */
    public int getTabPressedResId(int pack){
    	return pack < 0 ? 0 : mSmileTabsPressed[pack];
    }
    

	/**
	 * Lists the 23 inline drawables in the same order as the default smiley texts;
	 * DEFAULT_SMILEY_RES_IDS copies them by index.
	 */
	static class Smileys {
	    
		private static final int[] sIconIds = {
            R.drawable.inline_smile_0,
            R.drawable.inline_smile_1,
            R.drawable.inline_smile_2,
            R.drawable.inline_smile_3,
            R.drawable.inline_smile_4,
            R.drawable.inline_smile_5,
            R.drawable.inline_smile_6,
            R.drawable.inline_smile_7,
            R.drawable.inline_smile_8,
            R.drawable.inline_smile_9,
            R.drawable.inline_smile_10,
            R.drawable.inline_smile_11,
            R.drawable.inline_smile_12,
            R.drawable.inline_smile_13,
            R.drawable.inline_smile_14,
            R.drawable.inline_smile_15,
            R.drawable.inline_smile_16,
            R.drawable.inline_smile_17,
            R.drawable.inline_smile_18,
            R.drawable.inline_smile_19,
            R.drawable.inline_smile_20,
            R.drawable.inline_smile_21,
            R.drawable.inline_smile_22,
		};
		
		public static int getSmileyResource(int which) {
			// Valid values run from 0 to 22; anything else throws ArrayIndexOutOfBoundsException.
			return sIconIds[which];
		}
	}
	
    /**
     * Picks a content generator by the resource's type name and returns a builder with generator,
     * uri and view set, for the caller to finish and run.
     */
    public static ContentLoadTask.Builder<CacheableComposeContent> createLoadTaskBuilder(
    		@NotNull Context ctx,
    		@NotNull ContentView view,
    		int res) {
		Resources resources = ctx.getResources();
		String type = resources.getResourceTypeName(res);
		ContentLoadTask.Builder<CacheableComposeContent> builder = new ContentLoadTask.Builder<CacheableComposeContent>();
		
		// Only resources of type "drawable" use the still-image generator; every other type, such
		// as raw, goes to the GIF generator.
		if (type.equals("drawable")) {
			builder.setContentGenerator(ImageGenerator.getInstance());
		} else {
			builder.setContentGenerator(GifGenerator.getInstance());
		}
		// generate url for the resource
		builder.setUri(Utils.getResourceUri(res));
		// Ties the content to the given view; the builder is returned without being built or
		// started.
		builder.setView(view);
		return builder;
    }
}
