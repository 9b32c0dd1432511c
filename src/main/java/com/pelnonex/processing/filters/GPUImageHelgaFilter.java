/*
 * Builds a filter from a fragment shader read from a raw resource. It adds no drawable, so
 * inputImageTexture2 is bound only if setImageBitmap is called.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageHelgaFilter extends GPUImageTwoInputFilter2 {

    public GPUImageHelgaFilter(Context context, int correct) {
        super(context, getFragmentShader(context), correct);
    }

    private static String getFragmentShader(Context context) {
        return RawResourceReader.readTextFileFromRawResource(context, R.raw.filter_helga);
    }
}
