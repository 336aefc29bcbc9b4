/*
 * Turns gestures detected on a BaseControl into that control's script attributes: onTouchIn on
 * every down, onDoubleClick when the second tap lifts, and onFlickLeft, onFlickRight, onFlickUp or
 * onFlickDown on a fling. doubleClickFired records that a double click or flick script ran during
 * the current touch, and callers read it through isDoubleClickFired and isLongClickBlocked.
 * doubleTapPending stops onDown from resetting that flag while a double tap is in progress.
 */
package org.fenmevex.moml.core.framework;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class GestureListener extends GestureDetector.SimpleOnGestureListener
{


    private BaseControl element;
    private boolean doubleClickFired;
    private boolean doubleTapPending;

    private GestureListener(BaseControl element)
    {
        super();
        this.element = element;
    }

    /**
     * The marker byte is ignored; this constructor only gives package code a way to build the
     * listener, since the one-argument constructor is private.
     */
    GestureListener(BaseControl element, byte marker)
    {
        this(element);
    }

    final boolean isDoubleClickFired()
    {
        return doubleClickFired;
    }

    /**
     * A long press is not handled when the touch already ran a double click or flick script.
     */
    final boolean isLongClickBlocked()
    {
        return doubleClickFired;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event)
    {
        String doubleClickAction = element.getAttrValue("onDoubleClick");

        // A double tap counts as pending only when the control has a non-empty onDoubleClick
        // script; an empty string is treated like no script.
        doubleTapPending = doubleClickAction != null && doubleClickAction.length() > 0;

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event)
    {
        String doubleClickAction = element.getAttrValue("onDoubleClick");

        if (doubleClickAction != null && doubleClickAction.length() > 0)
        {
            // Setting the flag on the second tap's down makes isLongClickBlocked report true from
            // that point on, before the script has run.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                doubleClickFired = true;

                doubleTapPending = true;
            }

            if (event.getActionMasked() == MotionEvent.ACTION_UP)
            {
                doubleClickFired = true;

                // The script runs on the second tap's up, and the pending flag is then cleared so
                // the next touch's onDown resets doubleClickFired again.
                element.fireEventWithScript("onDoubleClick", doubleClickAction);

                doubleTapPending = false;
            }
        }

        return super.onDoubleTapEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent)
    {
        // GestureDetector calls onDoubleTap before onDown for the second tap, so doubleTapPending
        // is already set there and the flag survives; any other new touch clears it.
        if (!doubleTapPending)
        {
            doubleClickFired = false;
        }

        String sAction2 = element.getAttrValue("onTouchIn");

        if (sAction2 != null && sAction2.length() > 0)
        {
            element.fireEventWithScript("onTouchIn", sAction2);
        }

        return true;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY)
    {

        try
        {
            String sAttrName = null;

            // Directions are checked in the order left, right, up, down, and the first match wins.
            // Each needs more than 120 pixels of travel and more than 200 speed on that axis.
            // Example: x going from 300 to 150 with velocityX -500 gives 150 > 120 and 500 > 200,
            // so the result is onFlickLeft.
            if (motionEvent.getX() - motionEvent1.getX() > 120 && Math.abs(velocityX) > 200)
            {
                sAttrName = "onFlickLeft";
            }
            else if (motionEvent1.getX() - motionEvent.getX() > 120 && Math.abs(velocityX) > 200)
            {
                sAttrName = "onFlickRight";
            }
            else if (motionEvent.getY() - motionEvent1.getY() > 120 && Math.abs(velocityY) > 200)
            {
                sAttrName = "onFlickUp";
            }
            else if (motionEvent1.getY() - motionEvent.getY() > 120 && Math.abs(velocityY) > 200)
            {
                sAttrName = "onFlickDown";
            }

            // With no direction matched the lookup uses a null name; any exception in this block
            // is caught and ignored, so a fling never throws out of here.
            String sMethod = element.getAttrValue(sAttrName);

            if (sMethod != null && sMethod.length() > 0)
            {
                // A flick sets the same flag as a double click, so it also blocks a long press for
                // the rest of this touch.
                doubleClickFired = true;

                element.runAction(sMethod);
            }
        }
        catch (Exception e)
        {
        }

        return super.onFling(motionEvent, motionEvent1, velocityX, velocityY);
    }

}
