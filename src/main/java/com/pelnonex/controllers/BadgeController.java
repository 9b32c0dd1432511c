/*
 * Renders one badge item: it inflates badge_item, caches its children and styles the name text for
 * REWARD or EXPLORE. The owner calls setRewardObject and then updateContent, which draws the icon,
 * the level count and two progress diagrams, or hides the item for a null badge. setStyle applies
 * at once. The opened flag is only stored for the owner to read. The root view's tag holds this
 * controller.
 */
package com.pelnonex.controllers;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.R;
import com.pelnonex.service.data.BadgeObject;
import com.pelnonex.view.BadgeView;
import com.pelnonex.view.DiagramView;

public class BadgeController extends BaseController {
    private static final String TAG = "whp.BadgeController";

    /**
     * The first two bound the progress range over which the small diagram fills; the third is the
     * small diagram's fill once that range is passed.
     */
    private static final float DIAGRAM_SMALL_MIN = 0.295f;
    private static final float DIAGRAM_SMALL_MAX = 0.460f;
    private static final float DIAGRAM_SMALL_ARC_LENGTH = 0.4722222f;
    private CacheableImageView ivIcon;
    private TextView tvCount;
    private TextView tvName;
    private DiagramView diagramBig, diagramSmall;
    public enum Style {
        REWARD, EXPLORE;
    }
    private BadgeView vBadge;
    private View lCount, lBadge;

    private BadgeObject mBadge;
    private boolean mIsOpened = false;
    private Style mStyle = Style.EXPLORE;

    public BadgeController(Activity activity) {
        super(activity);
    }

    @Override
    public View createView() {
        return getInflater().inflate(R.layout.badge_item, null);
    }

    @Override
    public void initView(View v) {

        lBadge = v.findViewById(R.id.lBadge);
        vBadge = (BadgeView) v.findViewById(R.id.vBadge);
        ivIcon = (CacheableImageView) v.findViewById(R.id.ivBadgeIcon);
        diagramBig = (DiagramView) v.findViewById(R.id.vDiagramBig);
        diagramSmall = (DiagramView) v.findViewById(R.id.vDiagramSmall);
        diagramSmall.setOffset(50.0f);
        lCount = v.findViewById(R.id.lCount);

        tvCount = (TextView) v.findViewById(R.id.tvCount);
        tvName = (TextView) v.findViewById(R.id.tvBadgeName);

        // This runs from the base constructor before this class's field initializers, so mStyle is
        // still null and the non-REWARD branch applies, the same as the EXPLORE default.
        updateStyle();

        v.setTag(this);
    }

    public void setOpened(boolean isOpened) {
        mIsOpened = isOpened;
    }

    public boolean isOpened() {
        return mIsOpened;
    }

    public void setRewardObject(BadgeObject badge) {
        mBadge = badge;
    }

    public void setStyle(Style style) {
        mStyle = style;
        updateStyle();
    }

    private void updateStyle() {
        int nameColor;
        ViewGroup.LayoutParams lp = tvName.getLayoutParams();
        if (mStyle == Style.REWARD) {
            nameColor = getResources().getColor(R.color.white);
            // getLayoutParams can return null, so the height is set only when params exist, while
            // padding and colour always apply.
            if (lp != null) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            tvName.setPadding(0, (int) DisplayUtils.instance.dpToPx(2), 0, 0);
        } else {
            nameColor = getResources().getColor(R.color.black);
            if (lp != null) {
                lp.height = getResources().getDimensionPixelSize(R.dimen.badge_name_height);
            }
            tvName.setPadding(0, 0, 0, 0);
        }
        tvName.setTextColor(nameColor);
        // requestLayout makes the changed height and padding take effect on the next layout pass.
        tvName.requestLayout();
    }

    public void updateContent() {
        // A null badge hides the whole item; a row uses this for slots it has no badge for.
        if (mBadge == null) {
            getView().setVisibility(View.GONE);
            return;
        }
        getView().setVisibility(View.VISIBLE);

        tvName.setText(mBadge.name);
        lBadge.setVisibility(View.VISIBLE);
        Resources res = getResources();
        // A locked level-1 badge gets a gray single form, the icon URL variant for false and no
        // count; every other badge gets its palette colour, a double form and a count such as
        // "3x".
        if (mBadge.level == 1 && mBadge.locked) {
            vBadge.setColor(res.getColor(R.color.bg_item_gray));
            vBadge.setForm(BadgeView.Form.SINGLE);
            diagramBig.setFilled(mBadge.progress);
            String iconUrl = mBadge.getIconUrl(false);
            getImageLoader().loadImage(iconUrl, ivIcon);
            lCount.setVisibility(View.GONE);
        } else {
            setSpecialBackground(vBadge, mBadge.colorId);
            vBadge.setForm(BadgeView.Form.DOUBLE);
            String iconUrl = mBadge.getIconUrl(true);
            getImageLoader().loadImage(iconUrl, ivIcon);
            lCount.setVisibility(View.VISIBLE);
            tvCount.setText(String.format("%dx", mBadge.level));
            // Below the small range, one arc of progress*360 degrees is drawn: progress 0.2 gives
            // 72, and the small diagram stays empty.
            if (mBadge.progress < DIAGRAM_SMALL_MIN) {
                float[] arcs = {mBadge.progress * 360};
                diagramBig.setArcs(arcs);
                diagramSmall.setFilled(0.0f);
            } else if (mBadge.progress > DIAGRAM_SMALL_MAX) {
                float[] arcs = {113.74326f, 42.51347f, mBadge.progress * 360 - 135 - 21.256735f};
                diagramBig.setArcs(arcs);
                diagramSmall.setFilled(DIAGRAM_SMALL_ARC_LENGTH);
            } else {
                // Inside the range, the small fill scales linearly: progress 0.3775 is halfway
                // through 0.295 to 0.460, so it fills 0.4722222 * 0.5 = 0.2361111.
                diagramBig.setArcs(new float[]{113.74326f});
                diagramSmall.setFilled(DIAGRAM_SMALL_ARC_LENGTH * (mBadge.progress - DIAGRAM_SMALL_MIN) / (DIAGRAM_SMALL_MAX - DIAGRAM_SMALL_MIN));
            }
        }
    }

    private void setSpecialBackground(BadgeView v, int id) {
        Resources res = getResources();
        int color = getBadgeColor(res, id);
        v.setColor(color);
    }

    public static int getBadgeColor(Resources res, int colorId) {
        // colorId indexes the badge_colors array; an index with no entry yields -1, and
        // getColor(-1) throws Resources.NotFoundException.
        TypedArray typedArray = res.obtainTypedArray(R.array.badge_colors);
        int resId = typedArray.getResourceId(colorId, -1);
        // The TypedArray is recycled as soon as the resource id is read, before the colour lookup.
        typedArray.recycle();
        return res.getColor(resId);
    }
}
