/*
 * Displays text with clickable web links and coloured user mentions and hashtags, on top of
 * EllipsizingTextView. The two colours come from styled attributes or resources. Every setText
 * call passes through the styling override, and getOriginalText hands the shown text to
 * TagsHelper.disassembleSpannable.
 */
package com.pelnonex.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.utils.TagsHelper;

public class TagsTextView extends EllipsizingTextView {
    private static final String TAG = "whp.TagsTextView";
    private int userColor;
    private int hashTagColor;

    public TagsTextView(final Context context) {
        this(context, null);
    }

    public TagsTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagsTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Sets a link movement method so the links and tags added in setText respond to taps.
        setMovementMethod(ExtendedLinkMovementMethod.getInstance());

        // In the layout editor, fixed colours are used instead of reading styled attributes and
        // resources.
        if( isInEditMode() ) {
            userColor = Color.RED;
            hashTagColor = Color.DKGRAY;
        } else {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TagsTextView);
            final Resources res = getResources();
            final int defUserColor = res.getColor(R.color.red_author_text);
            final int defHashTagColor = res.getColor(R.color.photo_view_hash_tag_color);
            // Index 1 of the TagsTextView styleable array gives the mention colour and index 0 the
            // hashtag colour; the red_author_text and photo_view_hash_tag_color resources are the
            // fallbacks.
            userColor = typedArray.getColor(1, defUserColor);
            hashTagColor = typedArray.getColor(0, defHashTagColor);
        }
        // The base constructor set the layout's text before the colours were known, so it is
        // styled again with them.
        setText(getOriginalText());
    }

    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Linkify.addLinks(builder, Linkify.WEB_URLS);
        TagsHelper.replaceMentions(builder, userColor);
        TagsHelper.replaceHashTags(builder, hashTagColor);
        super.setText(builder, type);
    }

    public CharSequence getOriginalText() {
        return TagsHelper.disassembleSpannable(new SpannableString(getText()));
    }
}
