/*
 * Binds dialogs to recycled dialog_item rows through a ViewHolder kept as each row's tag. getView
 * inflates and fills a holder only when no view is handed in, then always calls bind to fill the
 * name, glimmer effect, avatar or fallback drawable, unread badge, relative time and online
 * marker. The two notifyStatusInvalidated overloads reach rows already on screen through that same
 * tag. One only rechecks online state through updateStatus, and the other rebinds a single
 * position. sort reorders the adapter's items by their parsed timestamps.
 */
package com.pelnonex.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.data.DialogObject;
import com.pelnonex.service.data.DialogUser;
import com.pelnonex.view.Glim.GlimmerAnimations;

import java.util.Comparator;

/**
 * The dialog list: one dialog_item row per dialog, showing the other user's avatar and name
 * (glimmering for awesome users), whether they are online, the time of the last message and the
 * count of new messages.
 */
public class DialogAdapter extends ArrayAdapter<DialogObject> {

    /**
     * Log tag used by bind when a timestamp cannot be shown.
     */
    private static final String TAG = "whp.DialogAdapter";

    /** Newest dialog first; a missing or unreadable timestamp counts as oldest. */
    private static final Comparator<DialogObject> NEWEST_FIRST = new Comparator<DialogObject>() {
        @Override
        public int compare(DialogObject lhs, DialogObject rhs) {
            // rhs comes first so larger timestamps sort earlier. For lhs 100 and rhs 200,
            // Double.compare(200, 100) is 1, so the 200 dialog is placed before the 100 one.
            return Double.compare(timestampOf(rhs), timestampOf(lhs));
        }
    };

    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;
    private final AdapterScrollDetector scrollDetector;

    private static class ViewHolder {
        CacheableImageView ivAvatar;
        TextView tvName;
        TextView tvTime;
        TextView tvNewCount;
        View ivUserStatus;
        /**
         * Read from the freshly inflated layout before any glimmer runs, so stopping the effect on
         * a recycled row can restore the plain colour.
         */
        int defaultNameColor;
        /**
         * Set to -1 when the dialog has no user, which makes updateStatus hide the online marker.
         */
        long userId;
    }

    public DialogAdapter(Activity context, LayoutInflater inflater, AdapterScrollDetector scrollDetector) {
        super(context, R.layout.dialog_item);
        this.inflater = inflater;
        this.scrollDetector = scrollDetector;
        this.imageLoader = ImageLoader.getWrappedInstance(context);
    }

    /**
     * A null or unparsable timestamp gives 0, so "abc" and null both sort after every dialog with
     * a positive timestamp.
     */
    private static double timestampOf(DialogObject dialog) {
        try {
            return dialog.timestamp == null ? 0 : Double.parseDouble(dialog.timestamp);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Orders the dialogs newest first. */
    public void sort() {
        sort(NEWEST_FIRST);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is built only for a new view; a recycled view keeps the holder set in its tag
        // here.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dialog_item, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.ivAvatar = (CacheableImageView) convertView.findViewById(R.id.ivAvatar);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.tvNewCount = (TextView) convertView.findViewById(R.id.tvNewCount);
            holder.ivUserStatus = convertView.findViewById(R.id.ivUserStatus);
            holder.defaultNameColor = holder.tvName.getCurrentTextColor();
            holder.tvName.setTypeface(Storage.instance.getTypefaceHelvetica());
            holder.tvTime.setTypeface(Storage.instance.getTypefaceHelvetica());
            convertView.setTag(holder);
        }
        // The cast holds because every row this adapter returns gets its holder tag above.
        bind((ViewHolder) convertView.getTag(), getItem(position));
        return convertView;
    }

    private void bind(ViewHolder holder, DialogObject dialog) {
        final DialogUser user = dialog.getUser();
        // Must be set before updateStatus at the end of bind, which reads it.
        holder.userId = user != null ? user.id : -1;

        holder.tvName.setText(user != null ? user.name : "");
        // A recycled row may still glimmer from its previous user, so the else branch stops the
        // effect on every bind.
        if (user != null && user.isAwesome) {
            GlimmerAnimations.startTextViewGlimEffect(scrollDetector, holder.tvName, user.awsomness, holder.defaultNameColor);
        } else {
            GlimmerAnimations.stopTextViewGlimEffect(holder.tvName, holder.defaultNameColor);
        }

        final String avatarUrl = user != null ? user.getPhotoSquareSmallUrl() : null;
        // Both branches load into the view, so a recycled row never keeps the avatar of the dialog
        // it showed before.
        if (!TextUtils.isEmpty(avatarUrl)) {
            imageLoader.loadImage(avatarUrl, holder.ivAvatar, Storage.instance.smallImageLoadingOptions);
        } else {
            imageLoader.loadImage(getContext().getResources(), R.drawable.dialog_no_avatar_room, holder.ivAvatar);
        }

        final int newCount = dialog.getNewCount();
        // A count of 0 or less hides the badge; its text is still set.
        holder.tvNewCount.setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);
        holder.tvNewCount.setText(String.valueOf(newCount));

        try {
            // A null timestamp throws and is caught below. The cast drops any fraction, so
            // "1500.7" becomes 1500 seconds. On failure the time is cleared so a recycled row
            // shows no stale value.
            holder.tvTime.setText(PelnoNexApplication.timestampToString((int) Double.parseDouble(dialog.timestamp), true));
        } catch (Exception e) {
            WHPLog.w(TAG, "", e);
            holder.tvTime.setText("");
        }

        updateStatus(holder);
    }

    private void updateStatus(ViewHolder holder) {
        holder.ivUserStatus.setVisibility(holder.userId != -1 && Storage.instance.isUserOnline(holder.userId) ? View.VISIBLE : View.GONE);
    }

    /** Re-reads the online state of every user on screen, without rebuilding the rows. */
    public void notifyStatusInvalidated(ListView listView) {
        // Only rows now on screen are visited; rows scrolled off pick up the state when bind runs
        // for them again.
        for (int i = 0; i < listView.getChildCount(); i++) {
            final Object tag = listView.getChildAt(i).getTag();
            if (tag instanceof ViewHolder) {
                updateStatus((ViewHolder) tag);
            }
        }
    }

    /** Shows the dialog at the position afresh, if its row is on screen. */
    public void notifyStatusInvalidated(ListView listView, int position) {
        // Converts an adapter position into a child index. For position 10 with one header and
        // first visible position 5, the index is 6. An index outside the children means the row is
        // off screen, and nothing happens.
        final int childIndex = position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition();
        if (childIndex >= 0 && childIndex < listView.getChildCount()) {
            final View row = listView.getChildAt(childIndex);
            // Header or footer views carry no ViewHolder tag and are skipped.
            if (row.getTag() instanceof ViewHolder) {
                bind((ViewHolder) row.getTag(), getItem(position));
            }
        }
    }
}
