/*
 * Reads both shaders from raw resources when it is constructed. Once the program is linked, onInit
 * sends the per-pixel step, the weights and their count as uniforms. Drawing is left to
 * GPUImageFilter.
 */
package com.pelnonex.processing.filters;

import android.content.Context;
import android.opengl.GLES20;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Horizontal pass of a separable blur whose kernel weights are supplied by the caller.
 */
public class GPUImageBlurHorizontalFilter extends GPUImageFilter {

    /**
     * The size in pixels along the blurred axis. A size of 512 gives a step of 1/512 ≈ 0.00195 in
     * texture coordinates.
     */
    private int mBmpSize;
    /**
     * The weights are kept as given, and their count becomes fLength.
     */
    private float[] mCoefficients;

    public GPUImageBlurHorizontalFilter(Context context, int bmpSize, float[] coefficients) {
        super(getVertexShader(context), getFragmentShader(context));
        mBmpSize = bmpSize;
        mCoefficients = coefficients;
    }

    private static String getVertexShader(Context context) {
        return RawResourceReader.readTextFileFromRawResource(context,
                R.raw.blur_vertex);
    }

    private static String getFragmentShader(Context context) {
        return RawResourceReader.readTextFileFromRawResource(context,
                R.raw.blur_fragment_horizontal);
    }

    @Override
    public void onInit() {
        // Must run first: the program exists only after it, and the uniform lookups below need it.
        super.onInit();
        setFloat(GLES20.glGetUniformLocation(getProgram(), "pixelSize"), 1.0f / mBmpSize);
        setFloatArray(GLES20.glGetUniformLocation(getProgram(), "f"), mCoefficients, mCoefficients.length, 24 - mCoefficients.length/2);
        // The shader learns from this how many entries of f to use. For 9 weights it is 9.
        setInt(GLES20.glGetUniformLocation(getProgram(), "fLength"), mCoefficients.length);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }

}
