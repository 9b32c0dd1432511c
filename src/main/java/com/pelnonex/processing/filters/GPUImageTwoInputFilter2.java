package com.pelnonex.processing.filters;

import android.content.Context;
import android.graphics.BitmapFactory;

/**
 * Two-input filter whose fragment shader comes from a raw resource and whose extra textures are
 * drawables bound by sampler name. Only pDl and correct are sent to the shader.
 */
public class GPUImageTwoInputFilter2 extends GPUImageTwoInputFilter {

    /**
     * Held only to decode drawables in addTextureResource.
     */
    private final Context mContext;

    public GPUImageTwoInputFilter2(Context context, String fragmentShader, int correct) {
        super(fragmentShader, correct);
        mContext = context;
    }

    /**
     * Binds the drawable drawableRes to the sampler uniformName; the name must be declared in the
     * fragment shader.
     */
    public void addTextureResource(String uniformName, int drawableRes) {
        // The drawable is decoded at once, on the calling thread, and kept until onInit uploads
        // it. Call this before onInit.
        addTexture(uniformName, BitmapFactory.decodeResource(mContext.getResources(), drawableRes));
    }
}
