/*
 * Calls TransitionWebViewClientDecorator.clearFirstLoad on the given decorator when run, so that
 * step can be posted and run later.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.webkit.pub.ui.TransitionWebViewClientDecorator;

public final class TransitionEffectTask implements Runnable
{
    private TransitionWebViewClientDecorator webViewDecorator;

    public TransitionEffectTask(TransitionWebViewClientDecorator webViewDecorator)
    {
        this.webViewDecorator = webViewDecorator;
    }

    @Override
    public void run()
    {
        TransitionWebViewClientDecorator.clearFirstLoad(webViewDecorator);
    }

}
