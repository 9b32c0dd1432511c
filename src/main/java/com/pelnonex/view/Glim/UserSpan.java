/*
 * Clickable span for a user name that draws with either an animation's current gradient or a fixed
 * color, and passes clicks to one of two listener kinds. Each constructor sets exactly one
 * listener, and onClick hands that listener the widget's tag, read as an Integer position or a
 * Long user id.
 */
package com.pelnonex.view.Glim;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pelnonex.adapters.NotificationAdapter;

public class UserSpan extends ClickableSpan {
    private GlimmerAnimations.GlimmerAnimationInterface animation;
    private int staticColor;
    private NotificationAdapter.EventClickListener eventClickListener;
    private UserClickListener mUserClickListener;

    public UserSpan(GlimmerAnimations.GlimmerAnimationInterface animation, NotificationAdapter.EventClickListener eventClickListener) {
        this.animation = animation;
        this.eventClickListener = eventClickListener;
    }
    public UserSpan(int staticColor, NotificationAdapter.EventClickListener eventClickListener) {
        this.staticColor = staticColor;
        this.animation = null;
        this.eventClickListener = eventClickListener;
    }

    public UserSpan(GlimmerAnimations.GlimmerAnimationInterface animation, UserClickListener userClickListener) {
        this.animation = animation;
        this.mUserClickListener = userClickListener;
    }
    public UserSpan(int staticColor, UserClickListener userClickListener) {
        this.staticColor = staticColor;
        this.animation = null;
        this.mUserClickListener = userClickListener;
    }

    @Override
    public void onClick(View widget) {
        if (eventClickListener != null) {
            // The widget's tag must hold an Integer here; a missing or differently typed tag
            // throws.
            int pos= (Integer) widget.getTag();
            eventClickListener.onClick(pos);
        }
        if (mUserClickListener != null) {
            // Here the tag must hold a Long user id.
            long uid= (Long) widget.getTag();
            mUserClickListener.onClick(uid);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Falls back to staticColor until the animation has gradients. Underline is turned off so
        // the clickable name is drawn without a link underline.
        if (animation != null && animation.getCurrentShader() != null) {
            ds.setShader(animation.getCurrentShader());
        } else {
            ds.setColor(staticColor);
        }
        ds.setUnderlineText(false);
    }

    public interface UserClickListener {
        public void onClick(long uid);
    }
}
