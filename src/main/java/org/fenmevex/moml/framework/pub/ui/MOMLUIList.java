/*
 * Hosts a ListView whose rows come from a DataSourceAdapter bound to the control's dataSource
 * attribute. setMOMLAttribute applies the divider and then the data source. Replacing the data
 * source releases any current adapter and posts a DataSourceChangedTask to the main UI handler.
 * For each row, makeListItemData moves the xpath cursor to that row, picks a template child of the
 * list element and wraps it in WINDOW and CONTAINER nodes, which drawListItem turns into a view
 * bound to that row index. Touches go to a ListTouchListener, and findTouchedView finds the
 * control under a point that has an onClick handler.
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
import org.fenmevex.moml.core.framework.MOMLListView;
import org.fenmevex.moml.core.framework.ListTouchListener;
import org.fenmevex.moml.core.framework.DataSourceChangedTask;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DataSourceAdapter;
import org.fenmevex.moml.core.framework.RequestResult;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.datasource.XpathManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.util.MOMLColor;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIList extends BaseControl {

	public ListView listView = null;
	/**
	 * Stays null until attachAdapter runs with a data source id, and is released and cleared again
	 * whenever the data source is replaced or the view is destroyed.
	 */
	public DataSourceAdapter adapter = null;
	
    public MOMLUIList(MOMLContext momlContext, MOMLUIFrameLayout parentFrameLayout, DocumentNode rootElement) {
		super(momlContext, parentFrameLayout, rootElement);
		if(listView == null){
			listView = new MOMLListView(this, getWindowContext());
			addView(listView);
			listView.setFocusable(false);
		}
	}
    
	@Override
    protected final void notifyChildPreVisibility(int index, BaseControl parentFrameLayout, int topChange, int parentVisible){
		if(adapter != null){
			ArrayList results = adapter.getRequestResults();
			if(index < results.size()){
				RequestResult result = (RequestResult) results.get(index);
				if(result.isPending()){
					if(topChange == View.VISIBLE && parentVisible == View.VISIBLE){
						if(index < listView.getFirstVisiblePosition() || index > listView.getLastVisiblePosition()){
							result.setPending(true);
							return;
						}
					}
					
		            // The xpath cursor is moved to this row before the container is told about the
		            // change, so that expressions evaluated during setPreVisibility read this
		            // row's record.
		            XpathManager xpathManager = new XpathManager();
		            xpathManager.xpathSaveDataSource(getMomlContext().getId(), dataSourceId, index);
					MOMLUIFrameLayout childLayout = (MOMLUIFrameLayout) result.getItem().getLayout();
					MOMLUIContainer container = (MOMLUIContainer) childLayout.childViews.get(0);
					container.setPreVisibility(parentFrameLayout, topChange, parentVisible, container.getVisibility());
				}
			}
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
		// Refreshing the adapter after the visibility change makes the ListView rebind its rows
		// with the new state.
		if(adapter != null) adapter.notifyDataSetChanged();
	}
    
	@Override
    protected void setMOMLAttribute(){
        super.setMOMLAttribute();
        // Both values are raw attribute strings. A null divider leaves the ListView's own divider
        // in place.
        applyDivider(new CallContext(this), getAttrValue("divider"));
        setDataSource(new CallContext(this), getAttrValue("dataSource"));
    }
	
	@Override
    public void initialUpdate(){
		super.initialUpdate();
    }
    
	@Override
    protected final void onInitialUpdate(){
		super.onInitialUpdate();
		// The touch listener is installed only once the initial update is done.
		listView.setOnTouchListener(new ListTouchListener(this));
    }
    
	@Override
    public void setChildElement(DocumentNode rootElement, String parentDataSourceInfo, int parentDataSourceIndex){
    }

    /**
     * Builds the view for one row. superView points back to this list, and the row gets this
     * list's dataSourceId and the row index as its parent data source info, so bindings nested in
     * the row resolve against that record.
     */
    public MOMLUIFrameLayout drawListItem(DocumentNode container, int index){
        MOMLUIFrameLayout ret = null;
        ret = container.createView(getMomlContext(), null);
        ret.superView = this;
        if(ret instanceof BaseControl){
        	((BaseControl) ret).setLayoutAttrs(container.getAttributes());
        	((BaseControl) ret).setParentDataSourceInfo(dataSourceId, index);
        	((BaseControl) ret).updateLayoutMOMLAttribute();
        	((BaseControl) ret).setChildElement(container, dataSourceId, index);
        }
        return ret;
    }
    
	@Override
    public void setParentDataSourceInfo(String parentDataSourceId, int parentDataSourcePos){
        this.parentDataSourceId = parentDataSourceId;
        this.parentDataSourcePos = parentDataSourcePos;
    }
	@Override
    protected String getDefaultAttrValue(String prop){
        return super.getDefaultAttrValue(prop);
    }
    
	@Override
    public String getDataSourceId() {
        // Returns an empty string rather than null when no data source is set. This is the value
        // exposed to script as dataSourceId.
        return dataSourceId != null ? dataSourceId : "";
    }
	
	public int getDataSourceCount() {
	    // Backs the script property dataSourceCount and counts the nodes of this list's data
	    // source within the current context.
	    return DataSourceManager.getDataSourceNodeSize(getMomlContext().getId(), dataSourceId);
	}
	
    /**
     * Returns null when there is no adapter or when the index is not below the number of results
     * the adapter holds.
     */
    public RequestResult getRequestResult(int requestResultIndex){
	    RequestResult requestResult = null;
	    if (adapter == null) return requestResult;
	    ArrayList requestResults = adapter.getRequestResults();
        if (requestResults.size() != 0 && requestResults.size() > requestResultIndex){
		    requestResult = (RequestResult) requestResults.get(requestResultIndex);
	    }
	    return requestResult;
	}
    
    /**
     * Builds the node tree for one row. A WINDOW node holds a CONTAINER node whose children are
     * those of the selected template, and both nodes take the parent's width with an auto height.
     * The list's dataSource, document id and source position are copied onto them. Returns null
     * when no template matches the row.
     */
    public DocumentNode makeListItemData(int index){
		XpathManager xpathManager = new XpathManager();
		// The cursor is set to this row first, because selectItemTemplate evaluates conditions
		// that may read the current record.
		xpathManager.xpathSaveDataSource(getMomlContext().getId(), dataSourceId, index);
		
		DocumentNode loadingData = selectItemTemplate();
		if(loadingData == null) return null;
		
		ArrayList items = loadingData.getChilds();
		DocumentNode container = new DocumentNode();
		container.setChilds(items);
		container.setName("CONTAINER");
		container.addAttr("layout", "0,0,{parent.width},auto");
		String dataSource = uiElement.getAttrValue("dataSource");
		container.addAttr("dataSource", dataSource);
		container.setDocumentId(uiElement.getDocumentId());
		container.setSrcFileInfo(uiElement.getFilePath(), uiElement.getLineNumber(), uiElement.getColumnNumber());
		
		DocumentNode window = new DocumentNode();
		window.addElement(container);
		window.setName("WINDOW");
		window.addAttr("align", "relative:");
		window.addAttr("layout", "0,0,{parent.width},auto");
		window.setDocumentId(uiElement.getDocumentId());
		window.setSrcFileInfo(uiElement.getFilePath(), uiElement.getLineNumber(), uiElement.getColumnNumber());
		// The template's onClick and onDelete are moved to the row's outer WINDOW node, so
		// handlers sit on the row root rather than on the template.
		window.addAttr("onClick", loadingData.getAttrValue("onClick"));
		window.addAttr("onDelete", loadingData.getAttrValue("onDelete"));
		
		return window;
	}
	
	/**
	 * Finds the row whose top and bottom strictly enclose the touch y, then searches inside it. A
	 * touch exactly on a row edge matches no row, and only the first matching row is searched, so
	 * the result is null if that row has nothing clickable under the point.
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
	 * x and y are in the coordinates of the child's parent. If the point is inside the child, the
	 * child is returned when it is a BaseControl with a non-empty onClick; otherwise its children
	 * are searched with the point shifted by the child's left and top. The outermost match wins.
	 * For example, a row with top 100 touched at y 130 tests its children at y 30, which hits a
	 * child spanning 20 to 50.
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
	
	//conditionが真となる最初の要素、なければconditionのない最初の要素を返す
	private DocumentNode selectItemTemplate(){
		// Only the text between the first "{" and the first "}" is evaluated, so "{count > 0}"
		// runs "count > 0". A result of "", "0" or "false" counts as false.
		boolean show = false;
		DocumentNode loadingData = null;
		int childCount = uiElement.getItemSize();
		for(int i = 0;i < childCount;i++){
			DocumentNode node = (DocumentNode) uiElement.getItem(i);
			String condition = node.getAttrValue("condition");
			if(condition != null){
				int strIndex = condition.indexOf("{");
				if(strIndex != -1){
					int endIndex = condition.indexOf("}");
					condition = condition.substring(strIndex + 1, endIndex);
				}
				String loading = AgateScriptBridge.evaluate(new CallContext(this), condition);
				show = !(loading.equals("") || loading.equals("0") || loading.equals("false"));
				if(show){
					return node;
				}
			}else{
				if(loadingData == null){
					loadingData = node;
				}
			}
		}
		return loadingData;
	}
	
    @Override
    protected final MOMLUIFrameLayout getArrayUIView(String address, List prefixedIndexes){    	
    	if("items".equals(address) == false) return null;
    	if(prefixedIndexes.size() == 0) return null;
    	if(prefixedIndexes.size() == 1){
    		if(adapter == null) return null;
    		ArrayList requestResults = adapter.getRequestResults();
    		if(requestResults == null)  return null;
    		RequestResult requestResult = (RequestResult) requestResults.get(((Integer) prefixedIndexes.get(0)).intValue());
    		MOMLUIFrameLayout container = (MOMLUIFrameLayout) requestResult.getItem().getLayout();
    		if(container == null || container.childViews.size() <= 0) return null;
    		return (MOMLUIFrameLayout) container.childViews.get(0);
    	}
    	return null;
    }
    
    /**
     * Does nothing when no data source id is set. The adapter also serves as the item click and
     * long-click listener, and a cache color hint of 0 makes the cache color transparent.
     */
    public void attachAdapter(){
    	if(dataSourceId != null){
    		
            adapter = new DataSourceAdapter(this, listView, dataSourceId);
            try{
                listView.setAdapter(adapter);
                listView.setCacheColorHint(0);
                listView.setClickable(true);
                listView.setOnItemClickListener(adapter);
                listView.setOnItemLongClickListener(adapter);
            }catch(Exception e){
                e.printStackTrace();
            }
    	}
    }    
    
	private void fireDataSourceChangedEvent(){
		fireEvent("onDataSourceChanged");
	}
	
    @Override
    public void destroyView(){
        if(adapter != null){
            listView.setAdapter(null);
            adapter.release();
    		adapter = null;
        }
        super.destroyView();
    }
    
    @Override
    protected final void _setDataSourceInternal(CallContext cx, String morphValue){
        if(adapter != null){
            listView.setAdapter(null);
            adapter.release();
            adapter = null;
        }
        setDataSourceAndNotify(cx, morphValue);
    }
    
	private void setDataSourceAndNotify(CallContext cx, String morphValue){
		// The change task is posted only if a data source id is set after the inherited call, and
		// it runs later on the main UI handler rather than inside this call.
		super._setDataSourceInternal(cx, morphValue);
		if(dataSourceId != null){
            getMomlContext().mainUIHandler.post(new DataSourceChangedTask(this));
		}
	}
	
	/**
	 * "none" removes the divider. A color value gives a plain divider 1 pixel high. Any other
	 * value is treated as a path, resolved against the element's relative path and decoded as a
	 * drawable, with the divider height left unchanged. Errors while decoding are printed and the
	 * old divider remains.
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
	 * These static wrappers let callers outside this class reach its private helpers.
	 */
	public static boolean isWithinScrollView(MOMLUIList list){
		return list.isInScrollView();
	}

	public static void fireDataSourceChanged(MOMLUIList list){
		list.fireDataSourceChangedEvent();
	}

	/**
	 * Built lazily on the first call and cached in a static field, so every instance shares one
	 * API description. It uses the superclass as its base and maps the script names to the two
	 * getters above.
	 */
	public static ObjectApiInfo getObjectApiInfo(){
		if(objApiInfo == null){
			objApiInfo = ObjectApiInfo.createObjectApiInfo("LIST", "1.1.0", "1.0.0", "", MOMLUIList.class.getSuperclass());
			objApiInfo.registerMethod("dataSourceId", "getDataSourceId", 0, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("dataSourceCount", "getDataSourceCount", 0, "1.1.0", "1.1.0", "");
		}
		return objApiInfo;
	}
	
	public static ObjectApiInfo objApiInfo = null;
}
