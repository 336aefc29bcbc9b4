/*
 * Connects a MOMLUIGLControl to a native rendering library that is loaded when the class
 * initializes. create asks the native side for a handle built from the control's element, and
 * every later native call passes this handle. So create must run before init, render, touch,
 * texture or destroy calls. The other public methods forward attribute access, data lists, redraw
 * and texture requests straight to the Java control. callObjectFunction invokes a named function
 * on the native object.
 */
package org.fenmevex.moml.framework.gl;

import java.util.ArrayList;

import org.fenmevex.moml.core.framework.EventRunnable;
import org.fenmevex.moml.framework.core.MOMLElement;
import org.fenmevex.moml.framework.pub.core.FunctionHandler;
import org.fenmevex.moml.framework.pub.ui.MOMLUIGLControl;

public class MOMLUIGLControlNative implements FunctionHandler {

	static private String TAG = "MOMLUIGLControlNative";
	// handle of the native control instance
	private int nativeHandle;
	public MOMLUIGLControl glControl;
	
	static {
		// Throws UnsatisfiedLinkError on first use of the class if the library cannot be loaded.
		System.loadLibrary("jni-moml-gl");
	}
	private native int nativeCreate(MOMLElement element);
	private native void nativeInit(int handle, MOMLElement element, int w, int h);
	private native void nativeRender(int handle);
	private native void nativeSetTexture(int handle, int[] bmpInfos);
	private native boolean nativeCallObjectFunction(int handle, String funcName, Object[] retValue, Object[] params);
	private native void nativeOnDestroy(int handle);
	private native void nativeOnTouchEvent(int handle, String strType, int x, int y);
	
	@Override
	public boolean callObjectFunction(String funcName, Return retValue, Object[] params) {
		Object[] ret = new Object[1];
		ret[0] = retValue.value;
		
		ArrayList<Object> objParams = new ArrayList<Object>();
		for(int i = 0; i < params.length; i++)
		{
			objParams.add(params[i].toString());
		}
		
		boolean res = nativeCallObjectFunction(nativeHandle, funcName, ret, objParams.toArray());
		if(res) {
			retValue.value = (String) ret[0];
		}
		
		return res;
	}
	
	public void controlInitFinished()
    {
		
        glControl.controlInitFinished();
    }

    public void create(MOMLUIGLControl control)
    {
        // A null control leaves both glControl and the handle unchanged.
        if(control == null)
        {
            return;
        }
        glControl = control;
        
        nativeHandle = nativeCreate(glControl.uiElement);
    }
    
    public void functionExecute(String scriptFullFuncName)
    {
        glControl.functionExecute(scriptFullFuncName);
    }
    
    public String getAttrValue(String key)
    {
        return glControl.getAttrValue(key);
    }

    public String[] getDataList(String strUrl, String strAttrVal)
    {
        return glControl.getDataList(strUrl, strAttrVal);
    }
    
    public void init(int w, int h)
	{
    	 if(glControl == null)
    	 {
    		 return;
    	 }
    	
    	nativeInit(nativeHandle, glControl.uiElement, w, h);    	
	}
    
    public void onDestroy()
    {
    	nativeOnDestroy(nativeHandle);
    }
    
    public void onEvent(String strEventFuncName)
    {
        // The event runs later on the control's handler thread, not in the caller's thread.
        glControl.getHandler().post(new EventRunnable(this, strEventFuncName));
    }

    public void onTouchEvent(String strType, int x, int y)
    {
    	nativeOnTouchEvent(nativeHandle, strType, x, y);
    }
	
	public void render()
	{
		nativeRender(nativeHandle);
	}
	
    public void requestRender()
    {
        glControl.requestRender();
    }
    
    public void requestTexture(int textureId, String filePath, int width, int height)
    {
    	glControl.requestTexture(textureId, filePath, width, height);
    }
    
    public void setAttrValue(String key, String value)
    {
        glControl.setAttrValue(key, value);
    }
    
    public void setDataSource(String strDataSourceInfo)
    {
        // Exceptions from the control are printed and swallowed, so callers never see a failure.
        try
        {
            glControl.setDataSource(strDataSourceInfo);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    public void setTexture(int[] bmpInfos)
	{
		nativeSetTexture(nativeHandle, bmpInfos);
	}
}// end MOMLUIGLControlNative class
