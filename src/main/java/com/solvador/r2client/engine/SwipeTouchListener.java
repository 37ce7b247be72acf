/*
 * Turns touches on a view into horizontal swipe callbacks. Every event goes to a GestureDetector,
 * whose fling handler calls onSwipeRight() or onSwipeLeft(). Both hooks are empty here, so a
 * subclass overrides them to act.
 */
package com.solvador.r2client.engine;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector detector;
    private Context context;

    public SwipeTouchListener(Context ctx) {
        context = ctx;
        detector = new GestureDetector(context, new SwipeGestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public void onSwipeRight() {}

    public void onSwipeLeft() {}

    final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int MIN_DISTANCE = 100;
        private static final int MIN_VELOCITY = 100;

        @SuppressWarnings("deprecation")
		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            if (e1 == null || e2 == null) return false;
            DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();

            float xDistance = e2.getX() - e1.getX();
            float yDistance = e2.getY() - e1.getY();

            // A fling counts only if it is mainly horizontal, covers more than 100 px and moves
            // faster than 100 px per second. For example, a drag from x=50 to x=300 that drifts 40
            // px vertically passes the distance tests.
            if (Math.abs(xDistance) > Math.abs(yDistance) && Math.abs(xDistance) > MIN_DISTANCE
                    && Math.abs(velocityX) > MIN_VELOCITY) {
                if (xDistance > 0) {
                    onSwipeRight();
                } else if (e1.getX() > dm.widthPixels - MIN_DISTANCE) {
                	// left swipes only count when they start at the right screen edge
                	onSwipeLeft();
                }
            }

            // Returns false in every case, so the detector never reports a fling as consumed.
            return false;
        }

		@Override
		public final boolean onDown(MotionEvent e) {
			return false;
		}
    }
}
