/*
 * Builds a filter from fragment shader text read out of a raw resource by a static helper, ready
 * before the base constructor runs, then attaches two drawables under the sampler names
 * inputImageTexture2 and inputImageTexture3.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageMoroccoFilter extends GPUImageTwoInputFilter2 {

    public GPUImageMoroccoFilter(final Context context, final int correct) {
        super(context, getFragmentShader(context), correct);
        addTextureResource("inputImageTexture2", R.drawable.morocco1);
        addTextureResource("inputImageTexture3", R.drawable.morocco2);
    }

    private static String getFragmentShader(final Context context) {
        return RawResourceReader.readTextFileFromRawResource(context, R.raw.filter_morocco1);
    }

}
