/*
 * Builds a two-input filter from a fragment shader read from a raw resource and passes correct on
 * unchanged.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageSunfallFilter extends GPUImageTwoInputFilter2 {

    public GPUImageSunfallFilter(Context context, int correct) {
        super(context, getFragmentShader(context), correct);
        // Added in the constructor because onInit uploads only the textures listed by then; this
        // one goes to texture unit 1.
        addTextureResource("inputImageTexture2", R.drawable.l12);
    }

    private static String getFragmentShader(Context context) {
        return RawResourceReader.readTextFileFromRawResource(context, R.raw.filter_sunfall);
    }
}
