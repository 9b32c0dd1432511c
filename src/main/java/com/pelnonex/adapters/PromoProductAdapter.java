/*
 * Shows a list of products, each with a count, a price and, when the product has a sale, a
 * struck-through old price. setItems replaces the whole list and redraws it. getView parses the
 * price string with Price to format it, and falls back to the raw string when parsing fails. A
 * click on a row reads the product stored in the row's holder and passes it to the listener, if
 * one is set.
 */
package com.pelnonex.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.billing.Price;
import com.pelnonex.billing.Product;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PromoProductAdapter extends BaseAdapter {

    private static final String TAG = "whp.PromoProductAdapter";

    private OnProductClickListener mListener;
    /**
     * Starts as an empty list, so getCount is 0 until setItems is called.
     */
    private List<Product> items = Collections.emptyList();
    private LayoutInflater inflater;
    private Resources res;

    public PromoProductAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res = context.getResources();
    }

    public void setItems(List<Product> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnProductClickListener(OnProductClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Product getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Nullable
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A view from createView already has its holder tag and click listener, so only
            // binding is left.
            convertView = createView(parent);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        Product product = getItem(position);

        Price price = null;
        // A parse failure is logged and reported through sendStackTrace. The price stays null, and
        // updateItemView then shows the raw string and hides the old price.
        try {
            price = Price.parse(product.getPrice());
        } catch (Exception e) {
            Log.e(TAG, "Currency parse error: ", e);
            PelnoNexApplication.sendStackTrace(e);
        }



        updateItemView(holder, product.getCount(), product.getPrice(), product.getSale(), price);
        // The holder is rebound to the product now shown, so a click on a recycled view reports
        // this product and not an earlier one.
        holder.mProduct = product;
        return convertView;
    }


    private View createView(ViewGroup parent) {
        View v = inflater.inflate(R.layout.promo_photo_item, parent, false);
        ViewHolder holder = new ViewHolder();
        v.setTag(holder);

        holder.tvViews = (TextView) v.findViewById(R.id.tvViews);
        holder.tvPrice = (TextView) v.findViewById(R.id.tvPrice);
        holder.tvOldPrice = (TextView) v.findViewById(R.id.tvOldPrice);

        // The listener is attached once when the view is created and reads the product from the
        // holder when it runs.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v);
            }
        });

        return v;
    }

    private void onItemClick(View v) {
        // Clicks do nothing while no listener is set.
        if (mListener != null) {
            ViewHolder holder = (ViewHolder) v.getTag();
            Product product = holder.mProduct;

            mListener.onProductClick(product);
        }
    }

    private void updateItemView(ViewHolder holder, int viewsNumber, String price, float sale, Price priceFormatter) {
        holder.tvViews.setText(String.valueOf(viewsNumber));

        if (priceFormatter == null) {
            holder.tvPrice.setText(price);
        } else {
            String currentPrice = priceFormatter.getRoundedPriceString(4);
            holder.tvPrice.setText(currentPrice);
        }

        // The old price shows only when there is a sale and the price parsed; all other cases hide
        // it, which also resets a recycled view.
        if (sale > 0) {
            if (priceFormatter == null) {
                holder.tvOldPrice.setVisibility(View.GONE);
            } else {
                holder.tvOldPrice.setVisibility(View.VISIBLE);
                // The strike-through flag is OR-ed in, so the view's other paint flags stay, and
                // repeated binds change nothing.
                holder.tvOldPrice.setPaintFlags(holder.tvOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                // Rebuilds the price before the sale by treating sale as a fraction: a value of
                // 3.0 with a sale of 0.25 gives 3.0 / 0.75 = 4.0.
                String oldPrice = priceFormatter.formatToRoundedPrice(priceFormatter.getValue() / (1 - sale), 4);
                holder.tvOldPrice.setText(oldPrice);
            }
        } else {
            holder.tvOldPrice.setVisibility(View.GONE);
        }
    }

    private static class ViewHolder {
        TextView tvViews;
        TextView tvPrice;
        TextView tvOldPrice;
        Product mProduct;
    }

    public interface OnProductClickListener {
        void onProductClick(Product product);
    }
}
