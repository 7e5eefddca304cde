/*
 * Converts touch events into drag and rotation callbacks, keeping the first finger position or the
 * first two-finger angle as the start of the gesture until finishTouch clears it. A two-finger
 * event measures the angle of the line from pointer 0 to pointer 1 against that start. A
 * one-finger event reports the whole drag from its start. finishTouch must be called when the
 * fingers lift, or the next gesture is measured from the old start.
 */
package util;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Turns the moves of one or two fingers into drag and rotation events.
 */
public class GestureHelper {
    public static final int ROTATION = 1;

    private final GestureListener listener;
    /**
     * Zero until set, in which case any non-zero turn is reported.
     */
    private int rotationSensibility;
    private Point dragStart;
    private Double startAngle;

    public interface GestureListener {
        void onGestureEvent(int action, double value);

        void onDragEvent(Point start, Point end);
    }

    public GestureHelper(GestureListener listener) {
        this.listener = listener;
    }

    /**
     * Degrees that two fingers must turn before a rotation is reported.
     */
    public void setRotationSensibility(int degrees) {
        rotationSensibility = degrees;
    }

    /**
     * With two fingers, reports the degrees turned since the gesture began once they pass the
     * sensibility; with one, a drag from where the gesture began to where the finger is now.
     */
    public void onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            // Pointers at (100, 100) and (200, 100) give 0 degrees; turning the second 0.5 rad
            // around the first gives about 28.6 degrees.
            double angle = Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
            if (startAngle == null) {
                startAngle = angle;
            }
            double turned = angle - startAngle;
            if (Math.abs(turned) > rotationSensibility) {
                listener.onGestureEvent(ROTATION, turned);
            }
        } else {
            Point now = new Point((int) event.getX(), (int) event.getY());
            if (dragStart == null) {
                dragStart = now;
            }
            listener.onDragEvent(dragStart, now);
        }
    }

    /**
     * Ends the gesture: the next move starts a new one.
     */
    public void finishTouch() {
        startAngle = null;
        dragStart = null;
    }
}
