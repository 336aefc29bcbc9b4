package org.fenmevex.moml.core.framework;

import android.webkit.WebBackForwardList;

import org.fenmevex.moml.webkit.pub.ui.TransitionWebViewClientDecorator;

/**
 * Unless a finish is pending, records the current back/forward position and URL on the
 * decorator and runs the "innerCube" transition via {@link ViewUtils#sendEvent sendEvent},
 * with "back|right" when the index went back, and a {@link TransitionEndCallback} to reset the
 * decorator when the animation completes.
 */
public final class TransitionStartTask implements Runnable
{
    TransitionWebViewClientDecorator decorator;

    public TransitionStartTask(TransitionWebViewClientDecorator decorator)
    {
        this.decorator = decorator;
    }

    @Override
    public void run()
    {
        final String TAG = TransitionWebViewClientDecorator.TAG;

        // A pending finish consumes this start: the flag is cleared and no transition runs.
        if (TransitionWebViewClientDecorator.isFinishPending(decorator))
        {
            TransitionWebViewClientDecorator.clearFinishPending(decorator);

            return;
        }

        WebBackForwardList list = TransitionWebViewClientDecorator.webViewOf(decorator).copyBackForwardList();

        int index = list.getCurrentIndex();

        // A lower index than last time means backward navigation, which selects the reversed
        // effect.
        TransitionWebViewClientDecorator.setRestoring(decorator, index < TransitionWebViewClientDecorator.lastIndexOf(decorator));

        TransitionWebViewClientDecorator.setLastIndex(decorator, index);

        TransitionWebViewClientDecorator.setLastUrl(decorator, list.getCurrentItem().getUrl());

         String transitionEffect = TransitionWebViewClientDecorator.isRestoring(decorator) ? "back|right" : "";

         // Marked before the transition starts so that later callbacks can see that a snapshot is
         // in use.
         TransitionWebViewClientDecorator.markSnapshotTaken(decorator);

         ViewUtils.sendEvent("innerCube", transitionEffect,
                 TransitionWebViewClientDecorator.containerLayoutOf(decorator),
                 TransitionWebViewClientDecorator.backgroundLayoutOf(decorator),
                 TransitionWebViewClientDecorator.webViewOf(decorator), new TransitionEndCallback(
                         this));
    }
}
