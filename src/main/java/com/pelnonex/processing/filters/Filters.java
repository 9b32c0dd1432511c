/*
 * Holds the fixed catalogue of filters in display order and offers lookups into it by preview id,
 * purchase id, product type and name resource. The preview drawable id also selects which
 * GPUImageFilter subclass renders a filter. Two lookup tables are built lazily from FILTERS on
 * first use and then reused, with no synchronisation. Lock state lives in the shared static Filter
 * instances, so reset() re-locks paid filters for every caller holding them.
 */
package com.pelnonex.processing.filters;

import android.content.Context;
import android.util.SparseArray;

import com.pelnonex.R;
import com.pelnonex.billing.Product;
import com.pelnonex.billing.Product.Type;
import com.pelnonex.billing.ProductUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class Filters {

    /**
     * Entries with a Product start locked, and the optional fourth argument marks a filter as new.
     * Every preview drawable used here has a matching case in getGPUImageFilter, so any filter
     * taken from this array gets a renderer instead of the exception.
     */
    public static final Filter[] FILTERS = {
            new Filter(R.string.filter_original, R.drawable.filter_original, null),
            new Filter(R.string.filter_mojito, R.drawable.filter_up, new Product(Type.FILTER_MOJITO)),
            new Filter(R.string.filter_savanna, R.drawable.filter_lucas, null),
            new Filter(R.string.filter_pinecone, R.drawable.filter_pinecone, new Product(Type.FILTER_PINECONE), true),
            new Filter(R.string.filter_bluesky, R.drawable.filter_bluesky, null),
            new Filter(R.string.filter_sunday, R.drawable.filter_horace, new Product(Type.FILTER_SUNDAY)),
            new Filter(R.string.filter_azure, R.drawable.filter_azure, null),
            new Filter(R.string.filter_sunfall, R.drawable.filter_sunfall, new Product(Type.FILTER_SUNFALL), true),
            new Filter(R.string.filter_viola, R.drawable.filter_yasmin, new Product(Type.FILTER_VIOLA)),
            new Filter(R.string.filter_leafless, R.drawable.filter_leafless, new Product(Type.FILTER_LEAFLESS), true),
            new Filter(R.string.filter_terra, R.drawable.filter_terra, null),
            new Filter(R.string.filter_noble, R.drawable.filter_noble, null),
            new Filter(R.string.filter_holla, R.drawable.filter_dutch, new Product(Type.FILTER_HOLLA)),
            new Filter(R.string.filter_jango, R.drawable.filter_morocco, new Product(Type.FILTER_JANGO)),
            new Filter(R.string.filter_hay, R.drawable.filter_hay, null, true),
            new Filter(R.string.filter_sunny, R.drawable.filter_sun, null),
            new Filter(R.string.filter_fibre, R.drawable.filter_zombie, new Product(Type.FILTER_FIBRE)),
            new Filter(R.string.filter_cranberry, R.drawable.filter_cranberry, null, true),
            new Filter(R.string.filter_fiery, R.drawable.filter_bj, new Product(Type.FILTER_FIERY)),
            new Filter(R.string.filter_candy, R.drawable.filter_candy, null),
            new Filter(R.string.filter_moonlit, R.drawable.filter_moonlit, null, true),
            new Filter(R.string.filter_marine, R.drawable.filter_formula, new Product(Type.FILTER_MARINE)),
            new Filter(R.string.filter_shore, R.drawable.filter_coates, null),
            new Filter(R.string.filter_raincoat, R.drawable.filter_raincoat, new Product(Type.FILTER_RAINCOAT), true),
            new Filter(R.string.filter_airy, R.drawable.filter_airy, null),
            new Filter(R.string.filter_albion, R.drawable.filter_albion, null),
            new Filter(R.string.filter_mild, R.drawable.filter_subtle, new Product(Type.FILTER_MILD)),
            new Filter(R.string.filter_iceberg, R.drawable.filter_helga, null),
            new Filter(R.string.filter_somber, R.drawable.filter_somber, null),
            new Filter(R.string.filter_sunset, R.drawable.filter_sunset, null),
    };

    /**
     * Scans FILTERS in order, comparing getId(), which is the preview drawable id. For example,
     * R.drawable.filter_hay returns the Hay entry. An unknown id throws rather than returning
     * null.
     */
    public static Filter getFilterByInnerId(final int id) {
        for (final Filter filter : FILTERS) {
            if (filter.getId() == id) {
                return filter;
            }
        }
        throw new IllegalArgumentException("Illegal filter's id: " + id);
    }

    /**
     * Finds a paid filter from a server-side purchase id. The id is first converted with
     * ProductUtils.convertServerPurchase and then compared, ignoring case, with each product's
     * Google purchase id. Filters without a product are skipped, and the method returns null when
     * nothing matches, unlike getFilterByInnerId.
     */
    public static Filter getFilterByPublicId(String filterId) {
        Filter scene = null;
        final String purchaseId = ProductUtils.convertServerPurchase(filterId);
        for (final Filter filter : FILTERS) {
            if (filter.getProduct() != null
                    && filter.getProduct().getGooglePurchaseId().equalsIgnoreCase(purchaseId)) {
                return filter;
            }
        }
        return scene;
    }

    /**
     * Delegates to the overload below, keyed on the filter's preview drawable.
     */
    public static GPUImageFilter getGPUImageFilter(final Context context, final Filter filter,
            final int correct) {
        return getGPUImageFilter(context, filter.getPreviewRes(), correct);
    }

    /**
     * Builds a new GPUImageFilter on each call, chosen by preview drawable id. correct is passed
     * unchanged to every constructor, and most constructors also take the context. An id with no
     * case falls through to the exception below.
     */
    public static GPUImageFilter getGPUImageFilter(final Context context, final int previewRes,
            final int correct) {
        switch (previewRes) {
            case R.drawable.filter_original:
                return new GPUImageOriginalFilter(correct);
            case R.drawable.filter_bluesky:
                return new GPUImageBlueSkyFilter(correct);
            case R.drawable.filter_somber:
                return new GPUImageBrannanFilter(correct);
            case R.drawable.filter_pinecone:
                return new GPUImagePineconeFilter(context, correct);
            case R.drawable.filter_cranberry:
                return new GPUImageCranberryFilter(context, correct);
            case R.drawable.filter_moonlit:
                return new GPUImageMoonlitFilter(context, correct);
            case R.drawable.filter_sunfall:
                return new GPUImageSunfallFilter(context, correct);
            case R.drawable.filter_raincoat:
                return new GPUImageRaincoatFilter(context, correct);
            case R.drawable.filter_airy:
                return new GPUImageInstant2Filter(context, correct);
            case R.drawable.filter_sunset:
                return new GPUImageOneFilter(context, correct);
            case R.drawable.filter_hay:
                return new GPUImageHayFilter(context, correct);
            case R.drawable.filter_leafless:
                return new GPUImageLeaflessFilter(context, correct);
            case R.drawable.filter_yasmin:
                return new GPUImageYasminFilter(context, correct);
            case R.drawable.filter_terra:
                return new GPUImageAmsterdamFilter(context, correct);
            case R.drawable.filter_azure:
                return new GPUImageLomo2Filter(context, correct);
            case R.drawable.filter_horace:
                return new GPUImageHorosFilter(context, correct);
            case R.drawable.filter_up:
                return new GPUImageUpFilter(context, correct);
            case R.drawable.filter_coates:
                return new GPUImageCoatesFilter(context, correct);
            case R.drawable.filter_dutch:
                return new GPUImageDutchFilter(context, correct);
            case R.drawable.filter_formula:
                return new GPUImageFormulaFilter(context, correct);
            case R.drawable.filter_helga:
                return new GPUImageHelgaFilter(context, correct);
            case R.drawable.filter_albion:
                return new GPUImageColdkissFilter(context, correct);
            case R.drawable.filter_zombie:
                return new GPUImageZombieFilter(context, correct);
            case R.drawable.filter_lucas:
                return new GPUImageLucasFilter(context, correct);
            case R.drawable.filter_bj:
                return new GPUImageBJFilter(context, correct);
            case R.drawable.filter_sun:
                return new GPUImageSunFilter(context, correct);
            case R.drawable.filter_candy:
                return new GPUImageDianaFilter(context, correct);
            case R.drawable.filter_morocco:
                return new GPUImageMoroccoFilter(context, correct);
            case R.drawable.filter_noble:
                return new GPUImageHappynessFilter(context, correct);
            case R.drawable.filter_subtle:
                return new GPUImageSubtleFilter(context, correct);
        }
        throw new IllegalStateException("No filter of that type!");
    }

    /**
     * Collects the product type of each paid filter in FILTERS order. Filters without a product
     * add nothing, and a type appears once for each filter that carries it.
     */
    public static List<Type> getProductTypeList() {
        List<Type> productTypes = new ArrayList<Type>();
        for (Filter filter : FILTERS) {
            if (filter.getProduct() != null) {
                Product product = filter.getProduct();
                productTypes.add(product.getType());
            }
        }
        return productTypes;
    }

    /**
     * Maps product type to filter and stays null until the first getFilterByProduct call fills it.
     */
    private static Map<Type, Filter> filtersByProduct;

    /**
     * product must be non-null because its type is read directly. The result is null for a type
     * that no filter carries.
     */
    public static Filter getFilterByProduct(Product product) {
        if (filtersByProduct == null) {
            initFiltersByProduct();
        }
        return filtersByProduct.get(product.getType());
    }

    private static void initFiltersByProduct() {
        filtersByProduct = new HashMap<Type, Filter>();
        for (Filter filter : FILTERS) {
            Product product = filter.getProduct();
            if (product != null) {
                // If two filters shared a product type, the later one in FILTERS would replace the
                // earlier one here.
                filtersByProduct.put(product.getType(), filter);
            }
        }
    }

    /**
     * Maps name string resource to filter and is built lazily on first use, like filtersByProduct.
     */
    private static SparseArray<Filter> filtersByNameId;

    public static Filter getFilterByNameId(int nameId) {
        if (filtersByNameId == null) {
            initFiltersByNameId();
        }
        // Returns null when no filter uses the given name resource.
        return filtersByNameId.get(nameId);
    }

    private static void initFiltersByNameId() {
        filtersByNameId = new SparseArray<Filter>();
        for (Filter filter : FILTERS) {
            int nameId = filter.getNameRes();
            // SparseArray.append works fastest when keys arrive in increasing order, but it still
            // stores keys correctly in any order.
            filtersByNameId.append(nameId, filter);
        }
    }

    /**
     * Re-locks every filter that has a product, restoring its state at construction, and leaves
     * filters without a product unlocked. Because the Filter objects are shared statics, this also
     * changes the lock state seen by any code already holding them.
     */
    public static void reset() {
        for (Filter filter : FILTERS) {
            if (filter.getProduct() != null) {
                filter.setLocked(true);
            }
        }
    }

}
