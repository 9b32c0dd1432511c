/*
 * Wraps setImageResource so that an OutOfMemoryError while loading the resource is absorbed rather
 * than thrown.
 */
package com.fenteren.imageControl;

class ImageUtils {
    static void setImageResource(CacheableImageView imageView, int resId) {
        try {
            imageView.setImageResource(resId);
        } catch (OutOfMemoryError e) {
        	// При нехватке памяти сбрасываем изображение
            imageView.setImageDrawable(null);
        }
    }
}
