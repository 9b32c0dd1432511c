/*
 * Builds a two-texture filter from fragment shader text read out of a raw resource by a static
 * helper, so the text is ready before the base constructor runs, then registers one drawable under
 * the sampler name inputImageTexture2.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageMoonlitFilter extends GPUImageTwoInputFilter2 {

    public GPUImageMoonlitFilter(final Context context, final int correct) {
        super(context, getFragmentShader(context), correct);
        addTextureResource("inputImageTexture2", R.drawable.l15);
    }

    private static String getFragmentShader(final Context context) {
        return RawResourceReader.readTextFileFromRawResource(context, R.raw.filter_moonlit);
    }

}
