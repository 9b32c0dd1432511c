/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.GPUImageFilter (the modified 1.x copy
 * the app was built against; not served on Maven Central). No GL program is compiled here: the
 * filter keeps its shader sources, runs its own onInit once when a PixelBuffer renders with it,
 * and runs the tasks queued by runOnDraw at each onDraw. Uniform setters queue the GLES20 call,
 * as the filters of this app expect.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

public class GPUImageFilter {

    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    private final String mVertexShader;
    private final String mFragmentShader;
    private int mGLProgId;
    private boolean mIsInitialized;

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /** Called by the stand-in PixelBuffer before the first draw. */
    final void init() {
        if (!mIsInitialized) {
            onInit();
            mIsInitialized = true;
        }
    }

    /** Without a GPU no program is linked; the id stays 0. */
    public void onInit() {
        mGLProgId = 0;
    }

    /**
     * Unlike GPUImage, no program is put in use and nothing is drawn; only queued tasks and the
     * hook run.
     */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        onDrawArraysPre();
    }

    /** Hook for filters that bind extra textures before the quad is drawn. */
    protected void onDrawArraysPre() {
    }

    /** Called by the stand-in PixelBuffer when the frame has been read back. */
    final void destroy() {
        mIsInitialized = false;
        // GPUImage also deletes the GL program before this hook.
        onDestroy();
    }

    protected void onDestroy() {
    }

    public int getProgram() {
        return mGLProgId;
    }

    protected void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    protected void setInt(final int location, final int intValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1i(location, intValue);
            }
        });
    }

    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /** Uploads count values of arrayValue into the uniform array at location, from element offset on. */
    protected void setFloatArray(final int location, final float[] arrayValue, final int count,
            final int offset) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1fv(location + offset, count, arrayValue, 0);
            }
        });
    }
}
