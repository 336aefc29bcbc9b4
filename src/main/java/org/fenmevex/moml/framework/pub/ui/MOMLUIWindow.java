/*
 * Window control built on BaseControl, either with a parent frame or without one. Its attribute
 * setup also reads backgroundSound and registers the window as its own touch listener unless bit 4
 * of the function call type is set. Child removal goes one child at a time through removeView, and
 * image updates set the default drawable as background.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class MOMLUIWindow extends BaseControl {
    
    public MOMLUIWindow(MOMLContext momlContext) {
        super(momlContext);
    }
    
    public MOMLUIWindow(MOMLContext momlContext, DocumentNode uiElement) {
        super(momlContext, null, uiElement);
    }
    
    public MOMLUIWindow(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
        super(momlContext, superView, uiElement);
    }
    
    private void readBackgroundSound() {
        getAttrValue("backgroundSound");
    }
    
    @Override
    protected String getDefaultAttrValue(String attrValue) {
        return null;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
    
    @Override
    public void removeAllViews() {
        // iterate over a copy of the child list while removing
        for (Object child : new ArrayList<>(childViews)) {
            removeView((MOMLUIFrameLayout) child);
        }
    }
    
    @Override
    protected void setMOMLAttribute() {
        super.setMOMLAttribute();
        readBackgroundSound();
        if ((getFunctionCallType() & 4) == 0) {
            setTouchListener(this);
        }
    }
    
    @Override
    public void updateImage(String attrName, Drawable drawable, String resPath) {
        // The default drawable is set between the pre and post hooks, whatever drawable was passed
        // in.
        super.preUpdateImage(attrName, drawable);
        getImgView().setBackgroundDrawable(defaultDw);
        super.postUpdateImage(attrName, resPath);
    }
}
