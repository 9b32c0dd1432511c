/*
 * TextView that picks its typeface from two custom attributes, a family and a style, mapped to
 * font files in the app's assets. Every constructor reads the attributes, builds the shared static
 * typeface table on first use and sets the matching face. An unset or unknown family, or a style
 * missing from its family, leaves the default typeface. The table is built once and reused by all
 * instances.
 */
package com.pelnonex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.pelnonex.R;

public class WhpTextView extends TextView {

    private static final int HELVETICA = 0;
    private static final int HELVETICA_NEUE = 1;

    private static final int REGULAR = 0;
    private static final int MEDIUM = 1;
    private static final int BOLD = 2;
    private static final int ITALIC = 3;
    private static final int LIGHT = 4;

    /**
     * Maps a family index to a table of style index to Typeface; it stays null until the first
     * instance created outside edit mode builds it.
     */
    private static SparseArray<SparseArray<Typeface>> mTypefaces;

    public WhpTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public WhpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public WhpTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.WhpTextView, defStyle, 0);

        // -1 marks an attribute that was not set.
        int family = -1;
        int style = -1;
        int count = a.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = a.getIndex(i);
            // The cases compare styleable indices, so they depend on the order of the attributes
            // in R.styleable.WhpTextView.
            switch (attr) {
                // attribute index of the font family
                case 0:
                    family = a.getInt(attr, -1);
                    break;
                // attribute index of the font style
                case 1:
                    style = a.getInt(attr, -1);
                    break;
            }
        }
        // Returns the TypedArray to the pool; it must not be read after this call.
        a.recycle();

        // Skipped in layout editor previews, which keep the default face.
        if (!isInEditMode()) {
            initTypefacesIfNeeded(getContext());
            setTypefaceFromAttrs(family, style);
        }
    }

    private static void initTypefacesIfNeeded(Context context) {
        // Family 0 maps to the Roboto asset files and has no MEDIUM entry; family 1 has all five
        // styles.
        if (mTypefaces == null) {
            mTypefaces = new SparseArray<SparseArray<Typeface>>();

            SparseArray<Typeface> helvetica = new SparseArray<Typeface>();
            helvetica.append(REGULAR, Typeface.createFromAsset(context.getAssets(), "Roboto.ttf"));
            helvetica.append(BOLD, Typeface.createFromAsset(context.getAssets(), "RobotoBold.ttf"));
            helvetica.append(ITALIC, Typeface.createFromAsset(context.getAssets(), "RobotoItalic.ttf"));
            helvetica.append(LIGHT, Typeface.createFromAsset(context.getAssets(), "RobotoLight.ttf"));
            mTypefaces.append(HELVETICA, helvetica);

            SparseArray<Typeface> helveticaNeue = new SparseArray<Typeface>();
            helveticaNeue.append(REGULAR, Typeface.createFromAsset(context.getAssets(), "HelveticaNeue.otf"));
            helveticaNeue.append(MEDIUM, Typeface.createFromAsset(context.getAssets(), "HelveticaNeueMedium.otf"));
            helveticaNeue.append(BOLD, Typeface.createFromAsset(context.getAssets(), "HelveticaNeueBold.otf"));
            helveticaNeue.append(LIGHT, Typeface.createFromAsset(context.getAssets(), "HelveticaNeueLight.otf"));
            helveticaNeue.append(ITALIC, Typeface.createFromAsset(context.getAssets(), "HelveticaNeueItalic.otf"));
            mTypefaces.append(HELVETICA_NEUE, helveticaNeue);
        }
    }

    private void setTypefaceFromAttrs(int family, int style) {
        // An unset family (-1) finds no entry, so the typeface is left unchanged.
        SparseArray<Typeface> typefaces = mTypefaces.get(family);
        if (typefaces != null) {
            // An unset style falls back to REGULAR. Example: family 1 with style 1 loads
            // HelveticaNeueMedium.otf, while family 0 with style 1 finds no entry and keeps the
            // current typeface.
            final Typeface tf = typefaces.get(style == -1 ? 0 : style);
            if (tf != null) {
                setTypeface(tf);
            }
        }
    }
}
