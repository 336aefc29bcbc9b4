/*
 * Wraps a call to the decorator's checkTransitionEffect in a Runnable, so the check can be handed
 * off and run later.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.webkit.pub.ui.TransitionWebViewClientDecorator;

public final class CheckTransitionTask implements Runnable
{
    private TransitionWebViewClientDecorator decorator;

    public CheckTransitionTask(TransitionWebViewClientDecorator decorator)
    {
        this.decorator = decorator;
    }

    @Override
    public void run()
    {
        decorator.checkTransitionEffect();
    }
}
