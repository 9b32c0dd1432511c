/*
 * Sampler names and bitmaps are collected by addTexture, in pairs, before init. onInit fixes their
 * number, looks up each sampler's location and queues the GL upload for the next draw. Before
 * every draw, onDrawArraysPre binds texture i to unit 1 + i. onDestroy deletes the GL textures but
 * keeps the bitmaps, so a later onInit uploads them again.
 */
package com.pelnonex.processing.filters;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A GPUWhpImageFilter with the common vertex shader and extra input textures: the lookup image set
 * by setImageBitmap is bound to the sampler inputImageTexture2; subclasses may bind more samplers
 * by name through addTexture.
 */
public class GPUImageTwoInputFilter extends GPUWhpImageFilter {

    /**
     * Passes position and the xy of the texture coordinate through unchanged.
     * GPUImageBlueSkyFilter uses it too.
     */
    public static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    /** Unit 0 holds the main image; the extra samplers take the units from 1 on. */
    private static final int FIRST_TEXTURE_UNIT = 1;

    /**
     * Parallel lists: entry i of each belongs to the same texture. addTexture is the only writer,
     * and it appends to both.
     */
    private final List<String> mUniformNames = new ArrayList<String>();
    private final List<Bitmap> mBitmaps = new ArrayList<Bitmap>();
    /**
     * Empty until onInit, so a draw before init binds nothing. onDestroy empties it again.
     */
    private int[] mTextureIds = new int[0];
    private int[] mLocations = new int[0];

    public GPUImageTwoInputFilter(String fragmentShader, int correct, int vin,
            float innerVignetteDistance, float outerVignetteDistance, float borderVignette,
            float borderVignetteAlpha) {
        super(VERTEX_SHADER, fragmentShader, correct, vin, innerVignetteDistance,
                outerVignetteDistance, borderVignette, borderVignetteAlpha);
    }

    /** Short form: only pDl and correct reach the shader. */
    protected GPUImageTwoInputFilter(String fragmentShader, int correct) {
        super(VERTEX_SHADER, fragmentShader, correct);
    }

    /**
     * Appends a new entry rather than replacing one. Called twice, it uses units 1 and 2; the
     * uniform is set to 1 and then to 2, so the sampler reads the later bitmap.
     */
    public void setImageBitmap(Bitmap bitmap) {
        addTexture("inputImageTexture2", bitmap);
    }

    protected void addTexture(String uniformName, Bitmap bitmap) {
        mUniformNames.add(uniformName);
        mBitmaps.add(bitmap);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Captured at init: a texture added after this point is neither uploaded nor bound until
        // the next onInit.
        final int count = mBitmaps.size();
        mTextureIds = new int[count];
        mLocations = new int[count];
        for (int i = 0; i < count; i++) {
            // A name missing from the shader gives -1, and GL silently ignores glUniform1i on
            // location -1.
            mLocations[i] = GLES20.glGetUniformLocation(getProgram(), mUniformNames.get(i));
        }
        // Deferred through runOnDraw so the GL calls run on the rendering thread at the start of
        // the next draw, before onDrawArraysPre reads the ids.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (count > 0) {
                    GLES20.glGenTextures(count, mTextureIds, 0);
                }
                for (int i = 0; i < count; i++) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureIds[i]);
                    // Linear filtering and clamp-to-edge wrapping without mipmaps also let OpenGL
                    // ES 2.0 sample bitmaps whose size is not a power of two.
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmaps.get(i), 0);
                }
            }
        });
    }

    @Override
    protected void onDrawArraysPre() {
        // Unit 0 stays free for the main image. With two textures, units 1 and 2 are used and the
        // samplers are set to 1 and 2.
        for (int i = 0; i < mTextureIds.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + FIRST_TEXTURE_UNIT + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureIds[i]);
            GLES20.glUniform1i(mLocations[i], FIRST_TEXTURE_UNIT + i);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTextureIds.length > 0) {
            GLES20.glDeleteTextures(mTextureIds.length, mTextureIds, 0);
        }
        // Resetting to an empty array makes later draws bind nothing and keeps a second onDestroy
        // from deleting again.
        mTextureIds = new int[0];
    }
}
