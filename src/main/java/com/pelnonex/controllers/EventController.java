/*
 * Pairs an icon resource and an icon-background resource with a TextSetter strategy for showing an
 * event. setUpIcon puts both resources on an ImageView, and setUpText passes the title, subtitle
 * and event to the setter. The constructor is package-private, so instances come from within this
 * package.
 */
package com.pelnonex.controllers;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonex.service.data.EventObject;

public final class EventController {

    private int mIconRes;
    private int mIconBgRes;
    private TextSetter mTextSetter;

    interface TextSetter {
        void setText(TextView tvTitle, TextView tvSubtitle, EventObject eventObject);
    }

    public static void onEventClick(Context context, EventObject eventObject) {
    }

    EventController(int iconRes, int iconBgRes, TextSetter setter) {
        mIconRes = iconRes;
        mIconBgRes = iconBgRes;
        mTextSetter = setter;
    }

    public void setUpIcon(ImageView ivIcon) {
        ivIcon.setImageResource(mIconRes);
        ivIcon.setBackgroundResource(mIconBgRes);
    }

    public void setUpText(TextView tvTitle, TextView tvSubtitle, EventObject eventObject) {
        mTextSetter.setText(tvTitle, tvSubtitle, eventObject);
    }

}
