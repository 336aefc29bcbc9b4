/*
 * Applies a control's configured visibility in two steps through EffectHandler. hide() makes the
 * control invisible at once when the target is not VISIBLE. applyVisibility() records the
 * visibility and the visible attribute unless hide already did, then applies the attribute through
 * applySuperMomlVisibility and refreshes the control's effects.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

final class VisibilityTask implements EffectHandler
{

    private boolean hidden;
    private int visibility;
    private String visibleAttr;
    private BaseControl element;

    VisibilityTask(BaseControl element)
    {
        this.element = element;
    }

    /**
     * Must be called before either method; it returns this so the handler can be passed on
     * directly.
     */
    public EffectHandler configure(int visibility, String visibleAttr, boolean hidden)
    {
        this.visibility = visibility;
        this.visibleAttr = visibleAttr;
        this.hidden = hidden;

        return this;
    }

    @Override
    public void applyVisibility()
    {
        // Skipped after hide(), which already recorded the same visibility and attribute.
        if (!hidden)
        {
            element.setPreVisibility(element, visibility, visibility, visibility);

            element.setAttrValue("visible", visibleAttr);
        }

        BaseControl.applySuperMomlVisibility(element, visibleAttr);

        EffectUtils.refreshEffects(element);
    }

    @Override
    public void hide()
    {
        // A VISIBLE target is left to applyVisibility; any other target, GONE included, first
        // becomes INVISIBLE here.
        if (visibility != View.VISIBLE)
        {
            element.setVisibility(View.INVISIBLE);

            element.setPreVisibility(element, visibility, visibility, visibility);

            element.setAttrValue("visible", visibleAttr);

            hidden = true;
        }
    }

}
