/*
 * Hosts a ListView backed by a DataSourceAdapter2, with row templates taken from the LISTLAYOUT
 * children of the list element. setChildElement collects those children into ListLayout objects,
 * which other classes read through getListLayout and getListLayoutCount. Setting a data source
 * resets and refreshes any current adapter in place and posts a DataSourceChangedTask2 to the
 * view's handler. Touches go to a ListTouchListener2, and findTouchedView finds the control under
 * a point that has an onClick handler.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.MOMLListView2;
import org.fenmevex.moml.core.framework.ListTouchListener2;
import org.fenmevex.moml.core.framework.DataSourceChangedTask2;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DataSourceAdapter2;
import org.fenmevex.moml.core.framework.ListLayout;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.util.MOMLColor;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIList2 extends BaseControl {
	public ListView listView = null;
	public DataSourceAdapter2 adapter = null;
	/**
	 * Holds one ListLayout for each LISTLAYOUT child, in document order, and is rebuilt on every
	 * setChildElement call.
	 */
	private ArrayList listLayouts = new ArrayList();
	
    public MOMLUIList2(MOMLContext momlContext, MOMLUIFrameLayout parentFrameLayout, DocumentNode rootElement) {
		super(momlContext, parentFrameLayout, rootElement);
		if(listView == null){
			listView = new MOMLListView2(this, getWindowContext());
			addView(listView);
			listView.setFocusable(false);
			listView.setScrollingCacheEnabled(false);
			listView.setAnimationCacheEnabled(false);
            listView.setClickable(true);
		}
	}

	@Override
	protected final void preVisibility(BaseControl parentFrameLayout, int topChange, int parentVisible, int selfVisiblity){
	    // Before the initial update has run, this returns at once, so it skips both the inherited
	    // visibility handling and the adapter refresh.
	    if(!isInitialUpdated) {
	        return;
	    }
        super.preVisibility(parentFrameLayout, topChange, parentVisible, selfVisiblity);
		if(adapter != null) adapter.notifyDataSetChanged();
	}
    
	@Override
    protected void setMOMLAttribute(){
        super.setMOMLAttribute();
        CallContext cx = new CallContext(this);
        applyDivider(cx, getAttrValue("divider"));
        setDataSource(cx, getAttrValue("dataSource"));
    }
    
	@Override
    protected final void onInitialUpdate(){
		super.onInitialUpdate();
		listView.setOnTouchListener(new ListTouchListener2(this));
    }
    
	@Override
    public void setChildElement(DocumentNode rootElement, String parentDataSourceInfo, int parentDataSourceIndex){
    	listLayouts.clear();
		
		int size = rootElement.getItemSize();
		for(int i = 0;i < size;i++){
			DocumentNode element = (DocumentNode) rootElement.getItem(i);
			String name = element.getName();
			if(name.equals("LISTLAYOUT")){
				ListLayout listLayout = new ListLayout(element, i);
				listLayouts.add(listLayout);
			}
		}
    }

	@Override
	public void setParentDataSourceInfo(String parentDataSourceId, int parentDataSourcePos){
        this.parentDataSourceId = parentDataSourceId;
        this.parentDataSourcePos = parentDataSourcePos;
    }
	@Override
    protected final String getDefaultAttrValue(String prop){
        return super.getDefaultAttrValue(prop);
    }
    
	@Override
    public String getDataSourceId() {
        return dataSourceId != null ? dataSourceId : "";
    }
	
	public int getDataSourceCount() {
	    return DataSourceManager.getDataSourceNodeSize(getMomlContext().getId(), dataSourceId);
	}
	
	/**
	 * Finds the row whose top and bottom strictly enclose the touch y, then searches inside it. A
	 * touch exactly on a row edge matches no row, and only the first matching row is searched.
	 */
	public final BaseControl findTouchedView(MotionEvent ev){
		int count = listView.getChildCount();
		float y = ev.getY();
		for(int i = 0;i < count;i++){
			View child = listView.getChildAt(i);
			int top = child.getTop();
			int bottom = child.getBottom();
			
			if(top < y && bottom > y){
				int left = child.getLeft();
				return findClickableViewAt(child, ev.getX(), y);
			}
		}
		return null;
	}
	
	/**
	 * x and y are in the coordinates of the child's parent. A child containing the point is
	 * returned when it is a BaseControl with a non-empty onClick; otherwise its children are
	 * searched with the point shifted by the child's left and top, so the outermost match wins.
	 */
	private BaseControl findClickableViewAt(View child, float x, float y){
		int left = child.getLeft();
		int top = child.getTop();
		int right = child.getRight();
		int bottom = child.getBottom();
		if(x > left && x < right && y > top && y < bottom){
			if(child instanceof BaseControl && MOMLMisc.isNotEmpty(((BaseControl) child).getAttrValue("onClick")) ){
				return (BaseControl) child;
			}
			if(child instanceof ViewGroup){
				ViewGroup group = (ViewGroup) child;
				int count = group.getChildCount();
				for(int i = 0;i < count;i++){
					View grandchild = group.getChildAt(i);
					BaseControl ret = findClickableViewAt(grandchild, x - left, y - top);
					if(ret != null) return ret;
				}
			}
		}
		return null;
	}
	
    @Override
    protected final MOMLUIFrameLayout getArrayUIView(String address, List prefixedIndexes){    	
    	if("items".equals(address) == false) return null;
    	if(prefixedIndexes.size() == 0) return null;
    	if(adapter == null) return null;
    	int index = ((Integer) prefixedIndexes.get(0)).intValue();
		MOMLUIContainer container = adapter.getContainer(index);
		return container;
    }
    
    @Override
    protected final void _setDataSourceInternal(CallContext cx, String morphValue){
    	// The inherited call runs first, so the data source is already updated when the adapter is
    	// reset and refreshed. The change task is posted on every call, whether or not an adapter
    	// exists.
    	super._setDataSourceInternal(cx, morphValue);
    	if(adapter != null){
			adapter.reset();
            adapter.notifyDataSetChanged();
		}
    	getHandler().post(new DataSourceChangedTask2(this));
    }
    
	private void fireDataSourceChangedEvent(){
		fireEvent("onDataSourceChanged");
	}
	
    @Override
    public void destroyView(){
        // Here the inherited teardown runs first. The adapter is only reset and is kept in the
        // field afterwards.
        super.destroyView();
        if(adapter != null){
    		adapter.reset();
        }
    }
    
	/**
	 * Built lazily on the first call and cached in a static field shared by all instances, with
	 * the superclass as its base.
	 */
	public static ObjectApiInfo getObjectApiInfo(){
		if(objApiInfo == null){
			objApiInfo = ObjectApiInfo.createObjectApiInfo("LIST2", "1.1.0.dev", "1.0.0", "", MOMLUIList2.class.getSuperclass());
			objApiInfo.registerMethod("dataSourceId", "getDataSourceId", 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("dataSourceCount", "getDataSourceCount", 0, "1.1.0.dev", "1.1.0", "");
		}
		return objApiInfo;
	}
	
	/**
	 * "none" removes the divider. A color value gives a plain divider 1 pixel high. Any other
	 * value is treated as a path, resolved against the element's relative path and decoded as a
	 * drawable; decoding errors are printed and the old divider remains.
	 */
	private void applyDivider(CallContext cx, String path){
		if(path != null){
			if(path.equals("none")){
				listView.setDivider(null);
			}else if(MOMLColor.isColor(path)){
				int colorValue = MOMLColor.parseColor(path);
				ColorDrawable colorDrawable = new ColorDrawable(colorValue);
				listView.setDivider(colorDrawable);
				listView.setDividerHeight(1);
			}else{
				path = MOMLMisc.resolvePath(uiElement.getRelativePath(), path);
				AgateScriptBridge ecma = new AgateScriptBridge(getMomlContext(), cx);
				InputStream in = ecma.openInputStream(path);
				try{
					Drawable drawable = Drawable.createFromStream(in, null);
					listView.setDivider(drawable);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Walks up the parent chain and stops at the first MOMLView. It returns true only if a
	 * MOMLUIScrollView is met before that point.
	 */
	private boolean isInScrollView(){
        boolean inScrollView = false;
		ViewParent parent = getParent();
		while(parent != null){
			if(parent instanceof MOMLView) break;
			if(parent instanceof MOMLUIScrollView){
				inScrollView =  true;
				break;
			}
			parent = parent.getParent();
		}
		return inScrollView;
	}
	
	/**
	 * index is a position in listLayouts, not the child index stored in the ListLayout, and an
	 * index out of range throws IndexOutOfBoundsException.
	 */
	public ListLayout getListLayout(int index){
		return (ListLayout) listLayouts.get(index);
	}

	public int getListLayoutCount(){
		return listLayouts.size();
	}
	
	/**
	 * These static wrappers let callers outside this class reach its private helpers.
	 */
	public static boolean isWithinScrollView(MOMLUIList2 list2){
		return list2.isInScrollView();
	}

	public static void fireDataSourceChanged(MOMLUIList2 list2){
		list2.fireDataSourceChangedEvent();
	}
	
	public static ObjectApiInfo objApiInfo = null;
}
