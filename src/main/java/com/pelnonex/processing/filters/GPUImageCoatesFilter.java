/*
 * Builds a filter from the filter_coates raw shader text, forwarding correct, and binds two
 * drawable images to the samplers inputImageTexture2 and inputImageTexture3.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageCoatesFilter extends GPUImageTwoInputFilter2 {
    public GPUImageCoatesFilter(Context context, int correct) {
        super(context, getFragmentShader(context), correct);
        addTextureResource("inputImageTexture2", R.drawable.coates1);
        addTextureResource("inputImageTexture3", R.drawable.coates2);
    }

    /**
     * Static because it runs inside the super(...) arguments, before the instance exists.
     */
    private static String getFragmentShader(Context context) {
        return RawResourceReader.readTextFileFromRawResource(context,
                R.raw.filter_coates);
    }
}
