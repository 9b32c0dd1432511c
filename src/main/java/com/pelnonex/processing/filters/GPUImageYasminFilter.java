/*
 * Builds a lookup-table colour filter on the two-input base, with its fragment shader text loaded
 * from a raw resource.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageYasminFilter extends GPUImageTwoInputFilter2 {

    public GPUImageYasminFilter(final Context context, final int correct) {
        super(context, getFragmentShader(context), correct);

        addTextureResource("inputImageTexture2", R.drawable.lookup_yasmin);
    }

    /**
     * Static because it runs inside the super(...) argument, before the instance exists.
     */
    private static String getFragmentShader(final Context context){
        return RawResourceReader.readTextFileFromRawResource(context, R.raw.filter_yasmin);
    }
}
