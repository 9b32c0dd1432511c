/*
 * Turns "[id<number>|name]" mention tokens and "#word" hashtags in text into clickable spans, and
 * turns mention spans back into tokens. replaceMentions rewrites the text, putting each token's
 * name in its place and marking it with a MentionSpan; replaceHashTags only marks hashtags where
 * they stand. disassembleSpannable reverses replaceMentions by rebuilding tokens from the
 * MentionSpans in a Spannable. Clicking a span opens a profile or a hashtag story list through
 * Intents.
 */
package com.pelnonex.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pelnonex.Intents;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagsHelper {

    /**
     * Group 1 is the numeric id and group 2 the name, which cannot contain ']'; "[id42|Ann]" gives
     * 42 and "Ann".
     */
    public static final Pattern MENTION_PATTERN = Pattern.compile("\\[id(\\d+)\\|([^\\]]+)\\]");
    /**
     * \B lets '#' count only at the start or after a non-word character, so "a#b" is skipped while
     * " #cats" matches. The tag runs up to the next whitespace, so "#cats!" gives "cats!".
     */
    public static final Pattern HASH_TAG_PATTERN = Pattern.compile("\\B#(\\S+)");
    /**
     * A color of -1 means the paint's color is left unchanged; as an ARGB int, -1 is also opaque
     * white, so passing white has the same effect.
     */
    public static final int SAME_COLOR = -1;

    /**
     * Edits the builder in place and returns it. "hi [id7|Bob]!" becomes "hi Bob!" with a
     * MentionSpan over "Bob", offsets 3 to 6.
     */
    public static SpannableStringBuilder replaceMentions(SpannableStringBuilder builder, int textColor) {

        Matcher m = MENTION_PATTERN.matcher(builder);
        String mentionText;
        while (m.find()) {
            mentionText = m.group();
            // Starts after "[id"; a uid beyond int range is left in the text as it is.
            int uid;
            try {
                uid = Integer.valueOf(mentionText.substring(3, mentionText.indexOf("|")));
            } catch (NumberFormatException e) {
                continue;
            }
            MentionSpan us = new MentionSpan(uid, textColor);

            int start = m.start();
            int end = m.end();
            int tbstart = mentionText.indexOf("|") + 1;
            int tbend = mentionText.indexOf("]");
            String tbtext = mentionText.substring(tbstart, tbend);
            builder.replace(start, end, tbtext);
            // The span is exclusive at both ends, so text typed right before or after the name
            // does not join it.
            builder.setSpan(us, start, start + tbtext.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // the text changed, so matching starts over on the new contents
            m = MENTION_PATTERN.matcher(builder);
        }

        return builder;
    }

    /**
     * Only spans are added and the text length does not change, so a single matcher pass stays
     * valid. The span covers the '#', while the stored tag leaves it out.
     */
    public static SpannableStringBuilder replaceHashTags(SpannableStringBuilder builder, int hashTagColor) {

        Matcher m = HASH_TAG_PATTERN.matcher(builder);
        String hashTag;
        while (m.find()) {
            hashTag = m.group().substring(1);
            HashTagSpan us = new HashTagSpan(hashTag, hashTagColor);

            int start = m.start();
            int end = m.end();
            builder.setSpan(us, start, end, 24);
        }

        return builder;
    }

    public static class MentionSpan extends ClickableSpan {

        private long uid;
        private int textColor;

        public MentionSpan(long uid, int textColor) {
            this.uid = uid;
            this.textColor = textColor;
        }

        @Override
        public void onClick(View widget) {
            // A click does nothing unless the widget is clickable.
            if (widget.isClickable()) {
                Context context = widget.getContext();
                context.startActivity(Intents.showProfileIntent(context, uid));
            }
        }

        /**
         * Overrides ClickableSpan's default without calling super, so neither underline nor link
         * color is applied; only textColor is set, and even that is skipped for SAME_COLOR.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            if (textColor != SAME_COLOR) {
                ds.setColor(textColor);
            }
        }

        public long getUid() {
            return uid;
        }
    }

    public static class HashTagSpan extends ClickableSpan {

        private String hashTag;
        private int textColor;

        public HashTagSpan(String hashTag, int textColor) {
            this.hashTag = hashTag;
            this.textColor = textColor;
        }

        @Override
        public void onClick(View widget) {
            if (widget.isClickable()) {
                Context context = widget.getContext();
                context.startActivity(Intents.showStoriesByHashtag(context, hashTag));
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            if (textColor != SAME_COLOR) {
                ds.setColor(textColor);
            }
        }

    }

    /**
     * Returns plain text with no spans. "hi Bob!" with a uid-7 span over "Bob" gives "hi
     * [id7|Bob]!". Spans are sorted by start so the text between them is copied in order. Entries
     * consumed as nested spans are set to null by disasmMentionSpan and skipped here.
     */
    public static CharSequence disassembleSpannable(final Spannable text) {
        final MentionSpan[] spans = text.getSpans(0, text.length(), MentionSpan.class);
        Arrays.sort(spans, new Comparator<MentionSpan>() {
            @Override
            public int compare(MentionSpan first, MentionSpan second) {
                return text.getSpanStart(first) - text.getSpanStart(second);
            }
        });
        int prev = 0;
        StringBuilder result = new StringBuilder();
        for (int iSpan = 0; iSpan < spans.length; iSpan++) {
            MentionSpan span = spans[iSpan];
            if (span != null) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                CharSequence disasmedSpan = TagsHelper.disasmMentionSpan(text, spans, iSpan);
                result.append(text.subSequence(prev, spanStart)).append(disasmedSpan);
                prev = spanEnd;
            }
        }
        result.append(text.subSequence(prev, text.length()));

        return result;
    }

    /**
     * Builds the token for spans[i]. When spans[i + 1] ends before spans[i] ends, it is treated as
     * nested: it is turned into its own token recursively and spliced into the name at its
     * relative offset. Only that one following span is checked for nesting.
     */
    private static CharSequence disasmMentionSpan(Spannable text, MentionSpan[] spans, int i) {
        StringBuilder nameBuilder;

        MentionSpan mentionSpan = spans[i];
        int mentionSpanStart = text.getSpanStart(mentionSpan);
        int mentionSpanEnd = text.getSpanEnd(mentionSpan);
        nameBuilder = new StringBuilder(text.subSequence(mentionSpanStart, mentionSpanEnd));

        if (i + 1 < spans.length) {
            MentionSpan span = spans[i + 1];
            if (span != null) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                if (spanEnd < mentionSpanEnd) {
                    CharSequence disasmedSpan = TagsHelper.disasmMentionSpan(text, spans, i + 1);
                    if (disasmedSpan != null) {
                        int start = spanStart - mentionSpanStart;
                        int end = spanEnd - mentionSpanStart;
                        nameBuilder.replace(start, end, disasmedSpan.toString());
                    }
                }
            }
        }
        CharSequence result = "[id" + mentionSpan.getUid() + "|" + nameBuilder.toString() + "]";
        // Nulling the entry tells disassembleSpannable and the outer recursion levels that this
        // span has already been written out.
        spans[i] = null;
        return result;
    }
}
