/*
 * Creates a shader-based filter whose fragment shader is read from a raw text resource and whose
 * two extra input textures are bundled drawables.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageHayFilter extends GPUImageTwoInputFilter2 {

    public GPUImageHayFilter(Context context, int correct) {
        super(context, getFragmentShader(context), correct);
        addTextureResource("inputImageTexture2", R.drawable.l17);
        addTextureResource("inputImageTexture3", R.drawable.l17_2);
    }

    /**
     * Must be static because it runs inside the super(...) argument, before the instance exists.
     */
    private static String getFragmentShader(Context context) {
        return RawResourceReader.readTextFileFromRawResource(context, R.raw.filter_hay);
    }

}
