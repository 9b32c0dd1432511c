/*
 * Single-method callback through which progress is reported as a float.
 */
package com.fenteren.imageControl;

public interface ProgressListener {
    void onProgress(float progress);
}
