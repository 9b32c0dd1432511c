/*
 * Builds a filter from a fragment shader read from a raw resource, with two drawables bound to
 * separate samplers.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageUpFilter extends GPUImageTwoInputFilter2 {

    public GPUImageUpFilter(Context context, int correct) {
        super(context, getFragmentShader(context), correct);
        addTextureResource("inputImageTexture2", R.drawable.up);
        // The order of the calls sets the units: the first drawable goes to unit 1 and this one to
        // unit 2. Both must be added before onInit.
        addTextureResource("inputImageTexture3", R.drawable.up2);
    }

    private static String getFragmentShader(Context context) {
        return RawResourceReader.readTextFileFromRawResource(context, R.raw.filter_up);
    }
}
