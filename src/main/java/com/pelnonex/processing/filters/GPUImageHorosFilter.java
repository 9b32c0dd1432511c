/*
 * Creates a filter from a raw-resource fragment shader, binding two bundled drawables to the
 * shader's second and third textures.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageHorosFilter extends GPUImageTwoInputFilter2 {

    public GPUImageHorosFilter(Context context, int correct) {
        super(context, getFragmentShader(context), correct);
        addTextureResource("inputImageTexture2", R.drawable.honor2);
        addTextureResource("inputImageTexture3", R.drawable.shrh);
    }

    private static String getFragmentShader(Context context) {
        // The shader text is the filter_zombie raw resource, and it is read on every construction.
        return RawResourceReader.readTextFileFromRawResource(context, R.raw.filter_zombie);
    }
}
