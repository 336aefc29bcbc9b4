/*
 * Hosts an OpenGL surface view drawn by a lazily created MomlGLRenderer, and loads textures on
 * TextureLoadTask threads. requestTexture queues a task and startNextTextureLoad starts the newest
 * queued task if fewer loads are running than the limit. The loader tasks reach activeLoadCount
 * and the queue through the static accessors. The surface view is created or swapped on attach and
 * registered with the context's surface manager, and script function calls are forwarded to the
 * renderer.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import java.io.InputStream;
import java.util.ArrayList;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.MomlGLRenderer;
import org.fenmevex.moml.core.framework.TextureLoadTask;
import org.fenmevex.moml.core.framework.MomlGLSurfaceView;
import org.fenmevex.moml.core.framework.PathType;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.ResettableStream;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.FunctionHandler;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.datasource.XpathManager;
import org.fenmevex.moml.framework.util.MOMLMisc;

/*
 * MOMLUI GLControl object class.
 * 
 */
public class MOMLUIGLControl extends BaseControl implements FunctionHandler {
	private MomlGLSurfaceView surfaceView;	
	private MomlGLRenderer glRenderer; 
	/**
	 * The last element is started first, so requests are served newest-first.
	 */
	private ArrayList pendingRequests = new ArrayList();
	/**
	 * Counts started loads. It is changed from outside through setActiveLoadCount and reset to 0
	 * by clearTextLoadingRequest.
	 */
	private int activeLoadCount;

	public MOMLUIGLControl(MOMLContext momlContext, MOMLUIFrameLayout superView,
			DocumentNode instance) {
		super(momlContext, superView,  instance);
	}
	
	private MomlGLRenderer getOrCreateRenderer() {
		if (glRenderer == null) {
			glRenderer = new MomlGLRenderer(this);
	    }
		return glRenderer;		
	}

	@Override
	protected final String getDefaultAttrValue(String attrName) {
		return null;
	}

	/**
	 * Returns null when the resource cannot be opened or decoded. Exceptions are printed, not
	 * thrown.
	 */
	public Bitmap getImageResource(String resId)  {
		Bitmap bitmap = null;
		try {
			CallContext callContext = new CallContext(this);
			
			AgateScriptBridge script = new AgateScriptBridge(getMomlContext(), callContext);
			InputStream stream = script.openResource(resId);
			if (stream != null) {
				try {
					ResettableStream res = new ResettableStream(stream);
					bitmap = BitmapFactory.decodeStream(res);
				} finally {
					stream.close();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public void setTexture(int[] textureIds){
		getOrCreateRenderer().textureHandler.setTexture(textureIds);
	}

	/**
	 * Needs the surface view that attachSurfaceView creates.
	 */
	public void controlInitFinished() {
		getOrCreateRenderer().onInitFinished();
		surfaceView.requestRender();		
	}

	public Bitmap resizingBmp(Bitmap image, int newWidth, int newHeight)
	{
		float bmpWidth = image.getWidth();
		float bmpHeight = image.getHeight();

		// For a 200-pixel-wide bitmap and newWidth 100, wScale is 100 / 2 = 50 and newWidthf is
		// 200 * 0.5 = 100. A result that truncates to 0 in either dimension returns null.
		float wScale = newWidth / (bmpWidth / 100);
		float hScale = newHeight / (bmpHeight / 100);

		float newWidthf = (bmpWidth * (wScale / 100)) ;
		float newHeightf = (bmpHeight * (hScale /100) );

		if((int)newWidthf == 0 || (int)newHeightf == 0) {
			return null;
		}
		
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(image, (int)newWidthf, (int)newHeightf, true);
		
		return resizedBitmap;
		
	}

	
	public String[] getDataList(String xpath, String dataSource) {

		// One row is produced per node of this control's data source. For each row the position is
		// saved, then the xpath held in the attribute named by dataSource is evaluated.
		int ds = DataSourceManager.getDataSourceNodeSize(getMomlContext().getId(), this.dataSourceId);
		
		String[] result = new String[ds];
		
		for(int i = 0; i < ds; i++) {
			XpathManager xpathHandler = new XpathManager();
			xpathHandler.xpathSaveDataSource(getMomlContext().getId(), this.dataSourceId, i);
	    	String xpathResult = xpathHandler.xpathEvaluate(getMomlContext().getId(), getAttrValue(dataSource));
	    	
			result[i] = xpathResult;
		}
		
		return result;
	}
	
	public void registerProperty(String property) {
	
	}

	public void setDataSource(String dataSource) {
		if(dataSource != null) {
			super.setDataSource(new CallContext(this), dataSource);
		}
	}

	/**
	 * A 400x200 source fitted into 100x100 takes the width branch (40000 > 20000), giving height
	 * 200 * 100 / 400 = 50, so the result is 100x50. A source that already fits is returned
	 * unchanged.
	 */
	public static Bitmap createFitScaledBitmap(Bitmap source, int width, int height)
	{
		int oldHeight = source.getHeight();
		int oldWidth  = source.getWidth();
		
		if(oldWidth > width || oldHeight > height) {
			if(oldWidth * height > width * oldHeight) {
				height = (oldHeight * width) / oldWidth;
			} else {
				width = (oldWidth * height) / oldHeight;
			}
			return Bitmap.createScaledBitmap(source, width, height, true);
		}
		return source;
	}	

	private synchronized void startNextTextureLoad() {
		int requestIndex = pendingRequests.size() - 1;
		
		if (requestIndex >= 0) {
			TextureLoadTask loadTask = (TextureLoadTask) pendingRequests.get(requestIndex);
			
			// Local resources load one at a time, others up to four in parallel.
			int maxActive = isLocalPath(loadTask.path) ? 1 : 4;

			// Once the limit is reached the request stays queued until loadNextTexture is called
			// again.
			if (this.activeLoadCount < maxActive) {
				this.activeLoadCount++;

				pendingRequests.remove(requestIndex);

				// Loader threads run at the lowest priority.
				loadTask.setPriority(Thread.MIN_PRIORITY);

				loadTask.start();
			}
		}
	}
	
	private boolean isLocalPath(String sx) {
		String resolved = sx;
		// BASEURL paths are expanded with the application base URL before the EMBED check, while
		// the STORAGE check uses the raw path.
		if (MOMLMisc.isPathType(PathType.BASEURL, sx)) {
			resolved = MOMLMisc.appendBaseUrl(getMomlContext().getApplicationInfo().getBaseUrl(), (String) sx);
		} 

		return MOMLMisc.isPathType(PathType.STORAGE, sx) || MOMLMisc.isPathType(PathType.EMBED, resolved);
	}

	public synchronized void requestTexture(int index, String src, int w, int h) {
		// An empty source or a zero width or height is ignored without queuing anything.
		if (MOMLMisc.hasText(src) == false ||
			w == 0 ||
			h == 0) {
			return;
		}
		
		src = MOMLMisc.resolvePath(uiElement.getRelativePath(), src);
		pendingRequests.add(new TextureLoadTask(this, index, src, w, h));
		startNextTextureLoad();
	}

	public synchronized void clearTextLoadingRequest() {
		pendingRequests.clear();
		this.activeLoadCount=0;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachSurfaceView();
	}
	
	public final void attachSurfaceView() {
		// The first attach creates and registers the view. A later attach hands the current view
		// and a fresh one to changeSurfaceView, and the view it returns becomes current.
		if (this.surfaceView == null) {
			this.surfaceView = new MomlGLSurfaceView(getWindowContext(), this.getOrCreateRenderer());
			getMomlContext().surfaceManager.addSurfaceView(this.surfaceView);
			getMomlContext().surfaceManager.setSurfaceViewState(false);

			if (MOMLMisc.textEquals(uiElement.getAttrValue("zOrderTop"), "true")) {
				surfaceView.setZOrderOnTop(true);
			}
		} else {
			MomlGLSurfaceView old = (MomlGLSurfaceView) getMomlContext().surfaceManager.changeSurfaceView(
				this.surfaceView,
				new MomlGLSurfaceView(getWindowContext(), this.glRenderer)
			);
			this.removeView(this.surfaceView);
			this.surfaceView = old;
		}
		
		surfaceView.setFocusable(true);
		// Frames are drawn only on requestRender, not continuously.
		surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		@SuppressWarnings("deprecation")
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT
		);
		this.addView(this.surfaceView, params);
	}
	
	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
	}

	public void requestRender() {
		surfaceView.requestRender();
	}

	public void onPause() {
		surfaceView.onPause();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// When the renderer is ready and the control has zero width or height, the surface is
		// still laid out at 1x1.
		if (this.glRenderer.isReady() && (r == 0 || b == 0)) {
			this.surfaceView.layout(0,0,1,1); 
		}
	}

	public static void setActiveLoadCount(MOMLUIGLControl instance, int value) {
		instance.activeLoadCount = value;
	}
	
	public static int getActiveLoadCount(MOMLUIGLControl instance) {
		return instance.activeLoadCount;
	}
	
	public static void loadNextTexture(MOMLUIGLControl instance) {
		instance.startNextTextureLoad();
	}

	public static MomlGLSurfaceView getSurfaceView(MOMLUIGLControl instance) {
		return instance.surfaceView;
	}

	public static MomlGLRenderer getGlRenderer(MOMLUIGLControl instance) {
		return instance.getOrCreateRenderer();
	}

	public void functionExecute(String func) {
		runAction(func);
	}

	@Override
	public boolean callObjectFunction(String name, Return ret, Object[] args) {
		MomlGLRenderer renderer = getOrCreateRenderer();
		return renderer.callObjectFunction(name, ret, args);
	}
}
