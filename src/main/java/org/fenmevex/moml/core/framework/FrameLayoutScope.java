/*
 * Gives scripts access to one MOMLUIFrameLayout. Most getters and setters read or write fields on
 * the wrapped layout. Commands are passed on only when the layout implements CommandRunner.
 * findUIObject resolves a path through the context's UI manager and creates the MOMLUIObject for
 * the found layout on first use.
 */
package org.fenmevex.moml.core.framework;

import android.widget.FrameLayout;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLUIObjectHandler;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

/**
 * MOMLUIFrameLayout을 감싸는 스크립트용 핸들러 객체
 *
 */
public final class FrameLayoutScope extends ScriptObjectBridge {

    private MOMLUIFrameLayout frameLayout;

    public FrameLayoutScope(MOMLUIFrameLayout frameLayout) {
        super(frameLayout.getMomlContext(), frameLayout);
        this.frameLayout = frameLayout;
    }

    public final MOMLUIObjectHandler getUiObjectHandler() {
        return frameLayout.uiObjectHandler;
    }

    public final void setUiObjectHandler(MOMLUIObjectHandler value) {
        frameLayout.uiObjectHandler = value;
    }

    /**
     * Replaces only this wrapper's reference; the object given to the superclass constructor is
     * not changed here.
     */
    public final void setFrameLayout(MOMLUIFrameLayout frameLayout) {
        this.frameLayout = frameLayout;
    }

    public final String getName() {
        return frameLayout.uiElement.getName();
    }

    /**
     * A layout that is not a CommandRunner yields the empty string, the same result a runner may
     * return for a command.
     */
    public final String runCommand(String command, String args) {
        if (this.frameLayout instanceof CommandRunner) {
            return ((CommandRunner) frameLayout).runCommand(command,  args);
        }
        return "";
    }

    public final String getId() {
        return frameLayout.id;
    }

    public final FrameLayout getFrameLayout() {
        return frameLayout;
    }

    /**
     * Returns null when the path does not resolve. Otherwise the MOMLUIObject is created once and
     * stored on the found layout, so repeated lookups of the same layout return the same object.
     */
    public final MOMLUIObject findUIObject(String string) {
        MOMLUIObject obj = null;
        CallContext context = new CallContext(frameLayout);
        ContainerResolver manager = frameLayout.getMomlContext().getUIManager();
        MOMLUIFrameLayout resultLayout = manager.resolveLayout(context, string, false);
        if (resultLayout != null) {
            if (resultLayout.uiObject == null) {
                resultLayout.uiObject = new MOMLUIObject(resultLayout);
            }
            obj = resultLayout.uiObject;
        }
        return obj;
    }
}
