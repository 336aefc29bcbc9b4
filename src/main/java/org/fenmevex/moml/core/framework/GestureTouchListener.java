/*
 * Feeds each touch event on a BaseControl to a GestureDetector that reports to the control's
 * visibilityHelper.
 */
package org.fenmevex.moml.core.framework;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class GestureTouchListener implements View.OnTouchListener
{

    private GestureDetector gestureDetector;
    private BaseControl view;

    GestureTouchListener(BaseControl view)
    {
        this.view = view;

        gestureDetector = new GestureDetector(view.getWindowContext(), view.visibilityHelper);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        try
        {
            // Exceptions from gesture callbacks are printed and dropped, so they never reach the
            // touch dispatch.
            gestureDetector.onTouchEvent(motionEvent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The event is consumed only when the control has no click listener; otherwise it stays
        // available for click handling.
        return !this.view.hasClickListener;
    }
}
