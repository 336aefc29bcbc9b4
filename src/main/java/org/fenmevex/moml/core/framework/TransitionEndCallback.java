/*
 * Completion callback that TransitionStartTask passes to sendEvent; when the transition ends it
 * resets the state of the parent task's decorator.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.webkit.pub.ui.TransitionWebViewClientDecorator;

final class TransitionEndCallback implements Callback
{
    private TransitionStartTask parent;

    TransitionEndCallback(TransitionStartTask parent)
    {
        this.parent = parent;
    }

    @Override
    public void onComplete()
    {
        TransitionWebViewClientDecorator.resetStateOf(parent.decorator);
    }
}
