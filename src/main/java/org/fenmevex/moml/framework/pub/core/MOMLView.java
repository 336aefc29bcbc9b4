/*
 * Android view that hosts the MOML runtime. Construction creates and initialises a MomlViewHolder,
 * then reads the applicationInfo and startUrl layout attributes and loads the first one that is
 * set. All public methods and lifecycle callbacks forward to that holder. In the layout editor no
 * holder is created, so viewCore stays null there.
 */
package org.fenmevex.moml.framework.pub.core;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import org.fenmevex.moml.core.framework.MomlViewHolder;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLView extends FrameLayout {
	/**
	 * Null only in edit mode; a failed init throws from the constructor instead.
	 */
	private MomlViewHolder viewCore;
    
    public MOMLView(Context context) {
        super(context);
        
        initView(context, null);
    }
    
    public MOMLView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initView(context, attrs);
    }
    
    public MOMLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initView(context, attrs);
    }
    
    public void userLeaveHint(boolean bUserLeaveHint){
    	viewCore.userLeaveHint(bUserLeaveHint);
    }
    
    private void initView(Context context, AttributeSet attrs){
        // The layout editor cannot start the runtime, so the view stays an empty frame and skips
        // any loading.
        if (this.isInEditMode()) {
            return;
        }
        
        // A failed init fails the construction, so no view is left with a half-built runtime.
        try {
        	viewCore = new MomlViewHolder(this);
        	viewCore.init(context);
        }catch(Exception e) {
        	throw new IllegalStateException("MOML runtime failed to start", e);
        }
        
        String applicationInfo = null;
        String startUrl = null;
        
		if (null != attrs) {
			int attributeCount = attrs.getAttributeCount();
			// Attributes are matched by exact name; every other attribute is ignored.
			for (int i = 0; i < attributeCount; i++) {
				String name =  attrs.getAttributeName(i);
				if (name.equals("applicationInfo"))
					applicationInfo = attrs.getAttributeValue(i);
				else if (name.equals("startUrl"))
					startUrl = attrs.getAttributeValue(i);
			}
		}
		
		// applicationInfo takes priority: when both attributes are set, startUrl is never loaded.
		if (MOMLMisc.isNotEmpty(applicationInfo))
			loadApplication(applicationInfo);
		else if (MOMLMisc.isNotEmpty(startUrl))
			loadUrl(startUrl);
    }

    public void addUIObjectHandler(String id, MOMLUIObjectHandler handler) {
    	viewCore.addHandler(id, handler);
    }
    
    public String checkLicense(String name, int trialDay)
    {
    	return viewCore.checkLicense(name, trialDay);       
    }
    
    public MOMLObject findBaseObject(String name)
    {
    	return viewCore.findBaseObject(name);
    }
    
    public MOMLUIObject findUIObject(String id) {
        return viewCore.findUIObject(id);
    }
    
    public MOMLUIObject getRoot(){
    	return viewCore.getRoot();
    }
    
    public MOMLUIContainer getRootContainer()
    {
    	return viewCore.getRootContainer();
    }
    
    /**
     * Exceptions from loading an application are printed and swallowed, whereas loadUrl lets them
     * propagate.
     */
    public void loadApplication(String url) {
        try{
        	viewCore.loadApplication(url);
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    public void loadUrl(String url) {
    	viewCore.loadUrl(url);
    }

    public void onActivate(boolean show) {
        viewCore.onActivate(show);
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Guarded because in edit mode viewCore is null and the framework still delivers
        // configuration and layout callbacks.
        if (viewCore!=null)
        	viewCore.onConfigurationChanged();
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	// The holder is told of the detach before the base class handles it.
    	viewCore.onDetachedFromWindow();
    	
    	super.onDetachedFromWindow();
    }
    
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	
    	if (viewCore != null)
    	{
    		viewCore.onLayout(changed);
    	}
    }
    
    
    public boolean registerObjectComponent(String className, String name, String base, Object userObj) {
        return viewCore.registerObjectComponent(className, name, base, userObj);
    }
    
    public boolean registerUIComponent(String className, String name, String base, Object userObj) {
        return viewCore.registerUIComponent(className, name, base, userObj);
    }
    
    public boolean relayKeyEvent(int keyCode, KeyEvent event) {
        return viewCore.relayKeyEvent(keyCode, event);
    }
    
    public boolean unregisterObjectComponent(String className) {
        return viewCore.unregisterObjectComponent();
    }
    
    public boolean unregisterUIComponent(String className) {
        return viewCore.unregisterUIComponent();
    }    
}
