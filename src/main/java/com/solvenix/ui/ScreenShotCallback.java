/*
 * Callback that receives a captured screen image as a Bitmap once it is ready.
 */
package com.solvenix.ui;

import android.graphics.Bitmap;

public interface ScreenShotCallback {
    void screenShotReady(Bitmap bmap);
}
