/*
 * Builds a TagsTextView from an attribute set whose text holds a bracketed mention and a hashtag.
 * It checks that the shown text drops the bracket markup, that the mention and hashtag spans carry
 * the app's colours, and that text passed to setText comes back unchanged from getOriginalText.
 */
package com.pelnonex.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Spanned;
import android.text.TextPaint;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.utils.TagsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The caption view: mentions and hashtags in its colours, and the text as entered given back. */
@RunWith(RobolectricTestRunner.class)
public class TagsTextViewTest {

    /**
     * Applies the span to a fresh TextPaint and reads the colour back, so the test compares the
     * colour the span would actually paint.
     */
    private static int colorOf(android.text.style.CharacterStyle span) {
        TextPaint paint = new TextPaint();
        span.updateDrawState(paint);
        return paint.getColor();
    }

    @Test
    public void textFromTheLayoutGetsTheTagColoursAndAnyBufferGivesTheTextBack() {
        Application app = RuntimeEnvironment.getApplication();
        TagsTextView view = new TagsTextView(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "by [id5|Ann] #sunset").build());
        // The cast assumes the view stores its styled text as a Spanned.
        Spanned shown = (Spanned) view.getText();
        // For example, "[id5|Ann]" is shown as just "Ann", and the hashtag stays as typed.
        assertEquals("by Ann #sunset", shown.toString());
        assertEquals(app.getResources().getColor(R.color.red_author_text),
                colorOf(shown.getSpans(0, shown.length(), TagsHelper.MentionSpan.class)[0]));
        assertEquals(app.getResources().getColor(R.color.photo_view_hash_tag_color),
                colorOf(shown.getSpans(0, shown.length(), TagsHelper.HashTagSpan.class)[0]));

        // The plain NORMAL buffer still keeps the markup in the original text.
        view.setText("hi [id7|Bob]", TextView.BufferType.NORMAL);
        assertEquals("hi [id7|Bob]", view.getOriginalText().toString());
    }
}
