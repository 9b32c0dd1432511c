/*
 * Builds a two-input filter from a fragment shader read from a raw resource and passes correct on
 * unchanged.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageBJFilter extends GPUImageTwoInputFilter2 {

    public GPUImageBJFilter(Context context, int correct) {
        super(context, getFragmentShader(context), correct);
        // Added in the constructor because onInit uploads only the textures listed by then; this
        // one lands on texture unit 1.
        addTextureResource("inputImageTexture2", R.drawable.lookup_bj);
    }

    private static String getFragmentShader(Context context) {
        return RawResourceReader.readTextFileFromRawResource(context, R.raw.filter_bj);
    }
}
