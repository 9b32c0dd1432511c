/*
 * Base for filters whose shader takes an integer correct uniform plus either only a fixed pDl
 * float or a full set of vignette settings. Constructors just record values; onInit looks up each
 * uniform by name once the program exists and queues its upload, and setInt routes integer uploads
 * through runOnDraw so they reach GL at the next draw.
 */
package com.pelnonex.processing.filters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUWhpImageFilter extends GPUImageFilter {

    protected int correct;
    /**
     * Together these flags pick which uniforms onInit sends; subclasses may change them, but only
     * before onInit runs.
     */
    protected boolean useParam = true;
    protected boolean useOnlyPDl = false;
    private float pDl;

    private int vin;
    private float outerVignetteDistance;
    private float innerVignetteDistance;
    private float borderVignette;
    private float borderVignetteAlpha;

    public GPUWhpImageFilter(String vertexShader, String fragmentShader, final int correct) {
        super(vertexShader, fragmentShader);
        this.correct = correct;
        this.pDl = 0.0012f;
        // This form leaves every vignette field at zero and sets useOnlyPDl, so onInit sends just
        // pDl and correct.
        useOnlyPDl = true;
    }

    public GPUWhpImageFilter(String vertexShader, String fragmentShader, final int correct,
                             final int vin, final float innerVignetteDistance, final float outerVignetteDistance,
                             final float borderVignette, final float borderVignetteAlpha) {
        super(vertexShader, fragmentShader);
        this.pDl = 0.0012f;
        this.correct = correct;
        this.vin = vin;
        this.innerVignetteDistance = innerVignetteDistance;
        this.outerVignetteDistance = outerVignetteDistance;
        this.borderVignette = borderVignette;
        this.borderVignetteAlpha = borderVignetteAlpha;
    }

    @Override
    public void onInit() {
        // Must come first: the uniform lookups below query the program the parent builds here.
        super.onInit();

        if (useParam || useOnlyPDl) {
            // A name absent from the shader gives location -1, and GL ignores uploads to -1, so
            // missing uniforms have no effect.
            setFloat(GLES20.glGetUniformLocation(getProgram(), "pDl"), pDl);
        }

        setInt(GLES20.glGetUniformLocation(getProgram(), "correct"), correct);

        if (useParam && !useOnlyPDl) {
            setInt(GLES20.glGetUniformLocation(getProgram(), "vin"), vin);
            setFloat(GLES20.glGetUniformLocation(getProgram(), "outerVignetteDistance"), outerVignetteDistance);
            setFloat(GLES20.glGetUniformLocation(getProgram(), "innerVignetteDistance"), innerVignetteDistance);
            setFloat(GLES20.glGetUniformLocation(getProgram(), "borderVignette"), borderVignette);
            setFloat(GLES20.glGetUniformLocation(getProgram(), "borderVignetteAlpha"), borderVignetteAlpha);
        }
    }

    @Override
    protected void setInt(final int location, final int intValue) {
        // Location and value are captured now and applied when the queued task runs during the
        // next draw on the GL thread.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1i(location, intValue);
            }
        });
    }
}
