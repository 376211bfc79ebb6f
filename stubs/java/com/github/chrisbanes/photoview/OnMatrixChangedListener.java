/*
 * Replacement for PhotoView's listener (the library is not served): told the shown rectangle of the
 * drawable after each change of the zoom.
 */
package com.github.chrisbanes.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
