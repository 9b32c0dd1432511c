/*
 * Builds a GPUImage filter whose vertex and fragment shader sources are read from the raw
 * resources blur_vertex and blur_fv_old. The radius given at construction is stored and written
 * into the shader's blurSize uniform once the program is initialised, and drawing is left to the
 * base class.
 */
package com.pelnonex.processing.filters;

import android.content.Context;
import android.opengl.GLES20;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class BlurVerticalOld extends GPUImageFilter {
    private float mBlurRadius;

    public BlurVerticalOld(final Context context, final float blurRadius) {
        // The shader text is fetched through static helpers because the super call must come
        // first, before any instance state exists.
        super(getVertexShader(context), getFragmentShader(context));
        mBlurRadius = blurRadius;
    }

    private static String getVertexShader(final Context context) {
        return RawResourceReader.readTextFileFromRawResource(context, R.raw.blur_vertex);
    }

    private static String getFragmentShader(final Context context) {
        return RawResourceReader.readTextFileFromRawResource(context, R.raw.blur_fv_old);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The uniform lookup needs the program that super.onInit() has just built, so this step
        // must follow that call.
        final int blurSize = GLES20.glGetUniformLocation(getProgram(), "blurSize");
        setFloat(blurSize, mBlurRadius);
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
            final FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }
}
