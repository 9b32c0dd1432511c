/*
 * Builds a two-input filter whose fragment shader is text read from a raw resource and whose
 * second sampler gets a drawable.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageLeaflessFilter extends GPUImageTwoInputFilter2 {

    public GPUImageLeaflessFilter(Context context, int correct) {
        super(context, getFragmentShader(context), correct);
        addTextureResource("inputImageTexture2",R.drawable.l14);
    }

    /**
     * Must be static because it runs inside the super(...) argument list, before the instance
     * exists.
     */
    private static String getFragmentShader(Context context) {
        // take shader from .raw text file
        return RawResourceReader.readTextFileFromRawResource(context, R.raw.filter_leafless);
    }

}
