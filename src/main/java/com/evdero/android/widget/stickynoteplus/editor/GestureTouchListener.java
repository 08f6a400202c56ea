/*
 * Forwards every touch on the view it is attached to into a GestureDetectorCompat, and reports the
 * detector's result as whether the touch was consumed.
 */
package com.evdero.android.widget.stickynoteplus.editor;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

final class GestureTouchListener implements View.OnTouchListener {

    final GestureDetectorCompat gestureDetector;

    GestureTouchListener(final GestureDetectorCompat gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }
}
