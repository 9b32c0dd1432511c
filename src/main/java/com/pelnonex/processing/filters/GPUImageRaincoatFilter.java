/*
 * Builds a two-input filter whose fragment shader is read from the filter_raincoat raw resource.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageRaincoatFilter extends GPUImageTwoInputFilter2 {

    public GPUImageRaincoatFilter(Context context, int correct) {
        super(context, getFragmentShader(context), correct);
        // The l16 drawable is bound to the shader's inputImageTexture2 sampler.
        addTextureResource("inputImageTexture2", R.drawable.l16);
    }

    /**
     * This is static because it runs inside the super(...) arguments, before the instance exists.
     */
    private static String getFragmentShader(Context context) {
        return RawResourceReader.readTextFileFromRawResource(context, R.raw.filter_raincoat);
    }
}
