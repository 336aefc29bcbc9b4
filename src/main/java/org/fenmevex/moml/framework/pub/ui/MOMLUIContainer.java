/*
 * A screen container that builds its child views from per-orientation element lists and scales
 * them from a designed "width,height" size. drawUI tears down the old tree with initContainers and
 * then builds the new one with loadContainers. loadLayout and loadByCurOrientation then fit the
 * root to the screen, compute ratios and park existing children with detachChildViews.
 * makeUIFromElements and createUI rebuild the children, reusing parked or cached views by id.
 * Theme lookups are cached per class and node name. popupEffectTargets is static, so every
 * container shares one list of controls that run show or hide effects when closing or changing
 * visibility.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.fenmevex.moml.core.framework.ScriptBlock;
import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.core.framework.ThemeLayer;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.ContainerResolver;
import org.fenmevex.moml.core.framework.EffectHandler;
import org.fenmevex.moml.core.framework.EffectUtils;
import org.fenmevex.moml.core.framework.FunctionList;
import org.fenmevex.moml.core.framework.PopupCloseRunnable;
import org.fenmevex.moml.core.framework.PopupHideRunnable;
import org.fenmevex.moml.core.framework.PopupEffectWrapper;
import org.fenmevex.moml.core.framework.ThemeCacheEntry;
import org.fenmevex.moml.core.framework.OrientationManager2;
import org.fenmevex.moml.core.framework.OrientationEntry;
import org.fenmevex.moml.core.framework.Orientation;
import org.fenmevex.moml.core.framework.AlignNames;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.ResettableStream;
import org.fenmevex.moml.framework.core.MOMLElement;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.object.MOMLBackgroundSoundManager;
import org.fenmevex.moml.framework.pub.object.MOMLRes;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.util.MOMLColor;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIContainer extends MOMLUIWindow {
	/**
	 * Scale factors that calcLayoutRatios sets; 1 means no scaling, and inline containers copy
	 * their parent's values.
	 */
	public float mWidthRatio = 1.f;
	public float mHeightRatio = 1.f;
	/**
	 * How far the layout size exceeds the designed size. Only the container with id "root" sets
	 * these, and only for numeric spec parts; otherwise they stay 0.
	 */
	public int mGrowWidth, mGrowHeight;
	/**
	 * True when the layout came from its own document. False (set by setChildElement) makes the
	 * container inherit ratios and be loaded as part of its enclosing container.
	 */
	private boolean loadedFromFile;
	/**
	 * Orientation last built. loadByCurOrientation skips rebuilding when the resolved orientation
	 * matches; initContainer resets it to null to force a rebuild.
	 */
	private Orientation currentOrientation;
	/**
	 * Set by the first initContainers call on this instance, so that first teardown fires no
	 * onUnLoad.
	 */
	private boolean initialized;
	private DataSourceManager dataSourceManager = null;
	private OrientationManager2 uiConfig;
	private FunctionList functions;
	private ScriptBlock uiFunctionCallManager;
	/**
	 * Two-level map: className, then themeNodeName, then ThemeCacheEntry. Null lookup results are
	 * stored too, so failed searches are not repeated until initContainer clears the map.
	 */
	private HashMap themeItemCache = new HashMap();
	/**
	 * Holds views left over from an earlier rebuild; createUI searches it by id before creating a
	 * new view.
	 */
	private MOMLUIContainer cacheContainer;
	private MOMLBackgroundSoundManager backgroundSoundManager;
	/**
	 * Views parked by detachChildViews during one rebuild; createUI claims them by id, and
	 * loadByCurOrientation moves the rest to cacheContainer.
	 */
	private ArrayList pendingViews;
	
	private ArrayList stringRes;
	private HashMap langResMap;

	public MOMLUIContainer(MOMLContext context) {
		super(context);
	}

	public MOMLUIContainer(MOMLContext context, MOMLUIFrameLayout parent, DocumentNode elem) {
		super(context, parent, elem);
		cacheContainer = new MOMLUIContainer(context);
		pendingViews = new ArrayList();
	}
	
	//--------------------------------------------------------------------------------	
	// layout
	//--------------------------------------------------------------------------------
	
	public ArrayList containerThemes;
	/**
	 * "fixed" returns 1 without using the parent ratio. Otherwise returns the parent ratio times
	 * layout value 2 over the designed width, e.g. parent 1, layout value 720, spec "360" gives
	 * 2.0. Zero keeps 1, a negative value records an error and keeps 1, and other text makes
	 * parseInt throw.
	 */
	private float parseWidthRatio(String widthSpec) {
		float f1 = getParentWidthRatio();
		float f2 = 1.f;

		if (widthSpec.equals("fixed")) return f2;

		int w = Integer.parseInt(widthSpec.trim());

		if (w > 0) {
			f2 = f1 * getLayoutValue(2) / w;
		} else if (w == 0) {
			// do nothing
		} else {
			getMomlContext().setError("invalidValue", null, "<UI> layout width = " + widthSpec);
		}

		return f2;
	}

	/**
	 * Height counterpart of parseWidthRatio, using layout value 3 and the parent height ratio.
	 */
	private float parseHeightRatio(String heightSpec) {
		float f1 = getParentHeightRatio();
		float f2 = 1.f;

		if (heightSpec.equals("fixed")) return f2;

		int h = Integer.parseInt(heightSpec.trim());
		
		if (h > 0) {
			f2 = f1 * getLayoutValue(3) / h;
		} else if (h == 0) {
			// do nothing
		} else { 
			getMomlContext().setError("invalidValue", null, "<UI> layout height = " + heightSpec);
		}

		return f2;
	}

	/**
	 * Picks the entry named for the current display orientation and returns its "width,height"
	 * text, or "fixed,fixed" when there is no config or entry. Callers split on the comma and read
	 * both parts.
	 */
	private String orientationSizeSpec() {
		OrientationManager2 ui = uiConfig;

		int orientation = (isPortraitDisplay() ? Orientation.PORTRAIT: Orientation.LANDSCAPE).ordinal();
		String key = OrientationEntry.names[orientation];
		String value = "fixed,fixed"; // default value.

		if (ui != null) {
			OrientationEntry entry = ui.findEntry(key);

			if (entry != null) {
				value = entry.getValue();
			}
		}

		return value;
	}

	public float getWidthRatio() {
		return mWidthRatio;
	}
	
	public float getHeightRatio() {
		return mHeightRatio;
	}
	
	/**
	 * Keeps the cache container's scale and grow values equal to this container's after each
	 * recalculation.
	 */
	private void copyRatiosToCache() {
		cacheContainer.mWidthRatio = mWidthRatio;
		cacheContainer.mHeightRatio = mHeightRatio;
		cacheContainer.mGrowWidth = mGrowWidth;
		cacheContainer.mGrowHeight = mGrowHeight;
	}

	/**
	 * Inline containers take the parent ratios; document-loaded ones derive ratios from their own
	 * size spec. Children are told only when a ratio actually changed.
	 */
	public void calcLayoutRatios() {
		float old_w_ratio, old_h_ratio;

		mGrowWidth = mGrowHeight = 0;
		old_w_ratio = mWidthRatio;
		old_h_ratio = mHeightRatio;

		if (loadedFromFile == false) {
			mWidthRatio = getParentWidthRatio();
			mHeightRatio = getParentHeightRatio();

			if (old_w_ratio != mWidthRatio || old_h_ratio != mHeightRatio) {
				notifyRatioChanged(this);
			}
		} else {
			String size = orientationSizeSpec();
			String[] sarray = size.split(",");

			if (id.equals("root")) {
				if (sarray[0].equals("fixed") == false) {
					// Example: layout value 800 and designed width 720 give mGrowWidth 80.
					mGrowWidth = (int) getLayoutValue(2) - Integer.parseInt(sarray[0]);
				}

				if (sarray[1].equals("fixed") == false) {
					mGrowHeight = (int) getLayoutValue(3) - Integer.parseInt(sarray[1]);
				}
			}

			mWidthRatio = parseWidthRatio(sarray[0]);
			mHeightRatio = parseHeightRatio(sarray[1]);

			if (old_w_ratio != mWidthRatio || old_h_ratio != mHeightRatio) {
				notifyRatioChanged(this);
			}
		}
	}

	/**
	 * Recursion stops at document-loaded containers, which neither get onRatioChanged nor pass it
	 * on, since they compute their own ratios.
	 */
	private void notifyRatioChanged(MOMLUIFrameLayout parent) {
		MOMLUIFrameLayout child;
		int nsize = parent.childViews.size();

		for (int i = 0; i < nsize; i++) {
			child = (MOMLUIFrameLayout) parent.childViews.get(i);

			if (isLoadedContainer(child)) {
			} else {
				child.onRatioChanged();
				notifyRatioChanged(child);
			}
		}
	}

	private static boolean isLoadedContainer(MOMLUIFrameLayout child) {
		if (child instanceof MOMLUIContainer) {
			return ((MOMLUIContainer) child).loadedFromFile;
		} else {
			return false;
		}
	}

	/**
	 * A taller display is portrait. A square display counts as portrait only when getOrientation
	 * reports 0.
	 */
	private boolean isPortraitDisplay() {
		Context act = getContext();
		WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		int width = disp.getWidth();
		int height = disp.getHeight();

		if (height > width) {
			return true;
		} else if (width == height && disp.getOrientation() == 0) {
			return true;
		} else {
			return false;
		}
	}

	//--------------------------------------------------------------------------------	
	// dom tree manipulation
	//--------------------------------------------------------------------------------

	public int[] getOrientationSizeArray() {
		// Numeric spec parts are returned as they are. A "fixed" part becomes the measured size:
		// the MOML view's size for the root, this view's size otherwise.
		String size = orientationSizeSpec();
		int[] larray = new int[2];
		String[] sarray = size.split(",");

		if (sarray[0].equals("fixed")) {
			if (id.equals("root")) {
				larray[0] = getMomlContext().getMomlView().getWidth();
			} else {
				larray[0] = getWidth();
			}
		} else {
			larray[0] = Integer.parseInt(sarray[0]);
		}

		if (sarray[1].equals("fixed")) {
			if (id.equals("root")) {
				larray[1] = getMomlContext().getMomlView().getHeight();
			} else {
				larray[1] = getHeight();
			}
		} else {
			larray[1] = Integer.parseInt(sarray[1]);
		}

		return larray;
	}

	/**
	 * Returns null unless this is the root with a config. Otherwise it letterboxes the view size
	 * to the designed aspect ratio once the mismatch exceeds the app's tolerance. Example: screen
	 * 1080x2160 (ratio 0.5) and design 720x1280 (0.5625) give a mismatch of 1-0.5/0.5625, about
	 * 0.111. If that exceeds the tolerance, the fitted height is 1080/0.5625=1920, so the result
	 * is {0,120,1080,1920}.
	 */
	public int[] getAutoFitViewXYWH() {
		int[] xywh = null;
		if (uiConfig != null && id.equals("root")) { // root
			// assume AutoFit

			int width = getMomlContext().getMomlView().getWidth();
			int height = getMomlContext().getMomlView().getHeight();

			int pivotx = 0;
			int pivoty = 0;

			float designedWidth = 0.0f;
			float designedHeight = 0.0f;

			String size = orientationSizeSpec();
			String[] sarray = size.split(",");
			try {
				designedWidth = Float.parseFloat(sarray[0]);
				designedHeight = Float.parseFloat(sarray[1]);
			} catch (NumberFormatException nfe) {
				designedWidth = 0.0f;
			}

			float tolerance;
			if (designedWidth != 0.0f && designedHeight != 0.0f) {
				float designedRatio = designedWidth / designedHeight;
				float screenRatio = (float)width / height;

				float badRatio = 1.0f - (Math.min(designedRatio, screenRatio) / Math.max(designedRatio, screenRatio));
				if (badRatio > (tolerance = getMomlContext().getApplicationInfo().getAutoFitToleranceRatio())) {
					// A narrower screen keeps full width and centres vertically; a wider screen
					// keeps full height and centres horizontally.
					if (screenRatio < designedRatio) {
						int fitHeight = (int)(width / designedRatio);
						pivoty = (height - fitHeight) / 2;
						height = fitHeight;
					} else {
						int fitWidth = (int)(designedRatio * height);
						pivotx = (width - fitWidth) / 2;
						width = fitWidth;
					}
				}
			}
			xywh = new int[] { pivotx, pivoty, width, height };
		}
		return xywh;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * An "embed:" image is set as a background tiled in both directions. Otherwise the text is
	 * parsed as a colour, falling back to opaque black if parsing throws.
	 */
	private static void setBackgroundFromSource(Context context, View targetView, String inSource) {
		
		Bitmap bitmap = loadEmbedBitmap(context, inSource);
		if(bitmap!=null) {
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			drawable.setTileModeX(Shader.TileMode.REPEAT);
			drawable.setTileModeY(Shader.TileMode.REPEAT);
			targetView.setBackgroundDrawable(drawable);
		} else {
			int argb = 0xff000000;
			try { argb = MOMLColor.parseColor(inSource); } catch (Exception e) {}
			targetView.setBackgroundColor(argb);
		}
	}
	
	private static Bitmap loadEmbedBitmap(Context context, String inSource) {
		
		Bitmap output = null;
		try {
			if(inSource.startsWith("embed:")) {
				// Skips seven characters, one beyond the six of "embed:", so "embed:/bg.png" opens
				// asset "bg.png".
				String srcPath = inSource.substring(6+1);
				InputStream inputStream = context.getAssets().open(srcPath);
				
				if(inputStream!=null) {
					try {
						ResettableStream rs = new ResettableStream(inputStream);
						output = BitmapFactory.decodeStream(rs);
					} finally {
						inputStream.close();
					}
				}
			}
		} catch (Exception e) {
			// Any failure here yields null, which makes setBackgroundFromSource fall back to a
			// colour.
			e.printStackTrace();
		}

		return output;
	}
	
	/**
	 * An origin of 0,0 means no bars, so the view background is cleared. Otherwise the configured
	 * autofit background fills the bars. The fitted rectangle is then written as the layout value,
	 * before loadByCurOrientation calls calcLayoutRatios.
	 */
	private void applyAutoFitBackground() {
		if (uiConfig != null && id.equals("root")) {
			int[] autoFitXYWH = getAutoFitViewXYWH();
			if (autoFitXYWH != null) {
				int x = autoFitXYWH[0];
				int y = autoFitXYWH[1];
				int width = autoFitXYWH[2];
				int height = autoFitXYWH[3];

				if(x == 0 && y == 0) {
					getMomlContext().getMomlView().setBackgroundDrawable(null);
				} else {
					String backgroundSrc = getMomlContext().getApplicationInfo().getAutoFitBackgroundImg();
					setBackgroundFromSource(getWindowContext(), getMomlContext().getMomlView(), backgroundSrc);				
				}
				
				setLayoutValue(String.format("%d,%d,%d,%d", x,y,width,height));
			}
		}
	} 

	/**
	 * The order matters: clear manager data, tear down the old tree (firing onUnLoad after the
	 * first time), attach the data source, and build the tree. Then fire onLoad, bind and flush
	 * the resolver, and run the initial update before the UI script block and background sound.
	 */
	public void drawUI(DataSourceManager dataSourceMgr) {
		ContainerResolver uiMgr = getMomlContext().getUIManager();
		
		uiMgr.clearUIData();
		initContainers(this); // clear UI View
		setDataSourceManager(dataSourceMgr);
		loadContainers(this);
		fireEvent("onLoad");
		uiMgr.bindContainer(this);
		uiMgr.flushPending();
		
		initialUpdate();
		setPreVisibility(this, getVisibility(), getVisibility(), getVisibility());
		
		
		if (uiFunctionCallManager != null) {
			uiFunctionCallManager.execute();
		}
		
		// init background sound
		backgroundSoundManager = getMomlContext().getMomlViewInternal().getBackgroundSoundManager();
		// Plays at most one sound: the first non-empty backgroundSound found depth-first among the
		// root's children.
		if(backgroundSoundManager!=null) {
			MOMLUIContainer container = getMomlContext().getMomlViewInternal().getRootContainer();
			int childCount = container.childViews.size();
			for(int i=0; i<childCount; i++) {
				MOMLUIFrameLayout child = (MOMLUIFrameLayout) container.childViews.get(i);
				if(child instanceof MOMLUIWindow) {
					String backgroundSound = ((MOMLUIWindow) child).getAttrValue("backgroundSound");
					if(backgroundSound!=null && !backgroundSound.equals("")) {
						backgroundSoundManager.play(backgroundSound);
						break;
					}
				}
				boolean background = playBackgroundSound(child);
				if(background) break;
			}
		} 
	}
	
	/**
	 * Depth-first search that returns true once a sound starts. Non-window children are skipped
	 * together with their whole subtree.
	 */
	private boolean playBackgroundSound(MOMLUIFrameLayout parent) {
		
		int childCount = parent.childViews.size();

		for(int j=0; j<childCount; j++) {
			MOMLUIFrameLayout child = (MOMLUIFrameLayout) parent.childViews.get(j);
			
			if(!(child instanceof MOMLUIWindow)) continue;

			String backgroundSound = ((MOMLUIWindow) child).getAttrValue("backgroundSound");
			if(backgroundSound!=null && !backgroundSound.equals("")) {
				backgroundSoundManager.play(backgroundSound);
				return true;
			}
			
			boolean begin = playBackgroundSound(child);
			if(begin) return true;
		}
		return false;
	}
	
	/**
	 * Reuse order is pending views, then cached views, then a new view from the element. A reused
	 * view gets the new element and is moved under the parent, or reordered if it is already
	 * there.
	 */
	public MOMLUIFrameLayout createUI(MOMLUIFrameLayout parent, DocumentNode elem) {
		MOMLUIFrameLayout child = null;
		String id = elem.getAttrValue("id");

		// find out from in pending views
		for (int i=0; i<pendingViews.size(); i++) {
			MOMLUIFrameLayout tmp = (MOMLUIFrameLayout) pendingViews.get(i);
			if (tmp.id.equals(id)) {
				child = (MOMLUIFrameLayout) pendingViews.get(i);
				pendingViews.remove(i); // take out from pending views
				break;
			}
		}
		if (child == null) {
			child = cacheContainer.findUIViewById(id, false); // find out from reusable cache views
		}
		
		if(child == null) { // create a new view
			child = elem.createView(getMomlContext(), parent);
		} else {
			child.uiElement = elem;
			
			MOMLUIFrameLayout curParent = child.getParentView();
			if (curParent != parent) {
				if (curParent != null) {
					child.getParentView().removeView(child);
				}
				
				parent.addView(child);
			} else {
				// Reinsertion at the next add index, which detachChildViews resets to 0, keeps
				// childViews in element order across rebuilds.
				parent.bringChildToFront(child);
				parent.childViews.remove(child);

				int index = parent.getNextChildAddViewIndex();
				parent.childViews.add(index, child);
				parent.setNextChildAddViewIndex(index + 1);
			}
		}

		return child;
	}
	
	/**
	 * For a container: build its own layout, then its inline nested containers, then apply
	 * alignment names over the result. Afterwards the subtree is searched for document-loaded
	 * containers to load.
	 */
	public void loadContainers(MOMLUIFrameLayout parent) {
		MOMLUIContainer current = null;

		if (parent instanceof MOMLUIContainer) {
			current = (MOMLUIContainer) parent;

			current.loadLayout();
			loadNestedLayouts(parent);

			AlignNames alignNames = new AlignNames(current.getMomlContext());
			alignNames.prepare(current);
			alignNames.apply(current);
		}
		loadChildContainers(parent);
	}
	
	/**
	 * Only document-loaded containers restart the full loadContainers; every other view is just
	 * searched for them.
	 */
	private void loadChildContainers(MOMLUIFrameLayout parent) {
		MOMLUIFrameLayout childView;
		int nChildViews = parent.childViews.size();
		
		for (int i = 0; i < nChildViews; i++) {
			childView = (MOMLUIFrameLayout) parent.childViews.get(i);
			if (childView instanceof MOMLUIContainer) {
				MOMLUIContainer tmp = ((MOMLUIContainer) childView);
				if(tmp.isLoadedFromFile()) {
					loadContainers(tmp);
				} else {
					loadChildContainers(childView);
				}
			} else {
				loadChildContainers(childView);
			}
		}
	}
	
	/**
	 * Inline containers are laid out within this pass. Document-loaded ones are skipped with their
	 * whole subtree, which loadChildContainers handles.
	 */
	private void loadNestedLayouts(MOMLUIFrameLayout parent) {
		MOMLUIFrameLayout childView;
		int nChildViews = parent.childViews.size();
		
		for (int i = 0; i < nChildViews; i++) {
			childView = (MOMLUIFrameLayout) parent.childViews.get(i);
			if (childView instanceof MOMLUIContainer) {
				MOMLUIContainer container = (MOMLUIContainer) childView;

				if (container.isLoadedFromFile() == true) {
					continue;
				} else {
					container.loadLayout();
				}
			}
			loadNestedLayouts(childView);
		}
	}

	public void loadLayout() {
		loadByCurOrientation(detectOrientation());
	}
	
	private Orientation detectOrientation() {
		Orientation selected = Orientation.PORTRAIT;
		if (isPortraitDisplay()) {
			selected = Orientation.PORTRAIT;
		} else {
			selected = Orientation.LANDSCAPE;
		}
		return selected;
	}
	
	/**
	 * Autofit and ratios are recomputed on every call, but children are rebuilt only when the
	 * resolved orientation changed. The config must hold an entry for each resolved orientation,
	 * since entry is used without a null check.
	 */
	public void loadByCurOrientation(Orientation orientation) {
		applyAutoFitBackground();

		calcLayoutRatios();
		copyRatiosToCache();

		if (uiConfig == null) return;

		Orientation o = uiConfig.resolveOrientation(orientation);
		if (currentOrientation != null && o == currentOrientation) return;

		OrientationEntry entry = uiConfig.findEntry(OrientationEntry.names[o.ordinal()]);
		containerThemes = entry.getDenied();

		// Parks current children so createUI can reuse them by id; children whose id starts with
		// "__" are destroyed instead.
		detachChildViews(this, true); // DetachView

		MOMLElement rootElem = null;
		for (int i = 0, n = entry.getAllowed().size(); i < n; i++) {
			rootElem = (MOMLElement) entry.getAllowed().get(i);
			makeUIFromElements(this, rootElem, parentDataSourceId, parentDataSourcePos); // CreateView
		}
		
		// Unclaimed views move to the cache container, so a later orientation switch can still
		// reuse them.
		for (int i=0; i<pendingViews.size(); i++) {
			MOMLUIFrameLayout view = (MOMLUIFrameLayout) pendingViews.get(i);
			MOMLUIFrameLayout parentView = view.getParentView();
			if (parentView != null) {
				parentView.removeView(view);
			}
			this.cacheContainer.addView(view);
		}
		pendingViews.clear();
		currentOrientation = o;
	}
	
	/**
	 * A null element yields null. A BaseControl child receives data-source info and layout
	 * attributes, then builds its own children through setChildElement.
	 */
	public MOMLUIFrameLayout makeUIFromElements(MOMLUIFrameLayout parent, MOMLElement elem, String parentDataSourceId, int parentDataSourcePos) {
		MOMLUIFrameLayout child = null;

		if (elem == null) {
			return child;
		} else {
			child = createUI(parent, (DocumentNode) elem);
		}

		if (child instanceof BaseControl) {
			BaseControl tmp = (BaseControl) child;
			tmp.setParentDataSourceInfo(parentDataSourceId, parentDataSourcePos);
			tmp.setLayoutAttrs(elem.getAttributes());
			tmp.updateLayoutMOMLAttribute();
			tmp.setChildElement((DocumentNode) elem, parentDataSourceId, parentDataSourcePos);
		}

		return child;
	}
	
	public void setDataSourceManager(DataSourceManager dataSourceNative) {
		this.dataSourceManager = dataSourceNative;
	}

	public DataSourceManager getDataSourceNativeList() {
		return dataSourceManager;
	}
	
	public void setLoadedFromFile(boolean l) {
		loadedFromFile = l;
	}

	public boolean isLoadedFromFile() {
		return loadedFromFile;
	}

	public static ObjectApiInfo objApiInfo;

	public static ObjectApiInfo getObjectApiInfo() {
		// Built once on first call and then shared by all containers.
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("CONTAINER", "1.1.5", "1.0.0", "",
					MOMLUIContainer.class.getSuperclass());

			objApiInfo.registerMethod("open", null, true, 2, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("clear", null, 0, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("close", null, 0, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("src", null, "1.1.0", "1.0.0", "");
			objApiInfo.registerMethod("isExist", null, true, 1,  "1.1.5", "1.1.5", "");
		}

		return objApiInfo;
	}
	
	@Override
	protected String getDefaultAttrValue(String name) {
		if (name.equals("src")) {
			return "";
		} else {
			return super.getDefaultAttrValue(name);
		}
	}
	
	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		parseLayoutAttrScript("src");
	}
	
	/**
	 * Tears down the whole child tree the same way drawUI does before rebuilding.
	 */
	public void clear() {
		initContainers(this);
	}

	/**
	 * Lets static and popup code reach the superclass close directly, skipping this class's
	 * popup-effect handling.
	 */
	private static boolean momlCloseBase(MOMLUIContainer that) {
		return that.superMomlClose();
	}

	private boolean superMomlClose() {
		return super.momlClose();
	}

	public void open(CallContext context, String document, String attrs) {
		// The document path is resolved against the caller's path. Empty attrs become "caller".
		document = MOMLMisc.resolvePath(context.getRelativePath(), document);
		AgateScriptBridge.openDocument(new CallContext(this, this, true), document, (MOMLMisc.isNotEmpty(attrs) == false) ? "caller" : attrs, null);
	}

	public void close() {
		momlClose();
	}

	/**
	 * Collects this subtree's controls that have a popup effect and a hideEffect. If any uses a
	 * popup effect, the close is posted with no delay through PopupCloseRunnable; otherwise the
	 * list is cleared and the view closes at once. Always returns true.
	 */
	@Override
	public boolean momlClose() {

		addPopupEffectTarget(this);
		
		if (popupEffectTargets != null && popupEffectTargets.size() > 0) {
			if (hasPopupEffect()) {
				Handler handler = getHandler();
				handler.postDelayed((new PopupCloseRunnable(this)).getRunnable(), 0);
			} else {
				clearPopupAndClose();
			}
		} else {
			clearPopupAndClose();
		}
		
		return true;
	}
	
	private void clearPopupAndClose() {
		if (popupEffectTargets != null) {
			popupEffectTargets.clear();
		}
		momlCloseBase(this);
	}

	//--------------------------------------------------------------------------------
	// theme
	//--------------------------------------------------------------------------------

	private HashMap findThemeHashMap(String key) {
		HashMap themeHashMap = findContainerTheme(key);

		if (themeHashMap == null) {
			themeHashMap = getMomlContext().getThemeManager().getPrimaryTheme().findItem(key);
			
			if (themeHashMap == null) {
				themeHashMap = getMomlContext().getThemeManager().getFallbackTheme().findItem(key);
			}
		}

		return themeHashMap;
	}
	
	/**
	 * Layers are searched from last to first, so a later layer overrides an earlier one; null
	 * layers are skipped.
	 */
	private HashMap findContainerTheme(String key) {
		HashMap value = null;
		ThemeLayer themeLayer = null;

		if (containerThemes != null) {
            for(int i = containerThemes.size()-1; i>=0; i--) {
            	themeLayer = (ThemeLayer) containerThemes.get(i);
                if (themeLayer == null) {
                	continue;
                } else {
                	value = themeLayer.findItem(key);
                	if (value != null) {
                		 break;
                	}
                } 
            }
		}
		
		return value;
	}
	
	/**
	 * Null names become "". Keys are tried from most to least specific, e.g. Button"title, then
	 * Button", then "title, each searched in container themes, then the primary theme, then the
	 * fallback theme. The result is cached even when null.
	 */
	public HashMap getThemeItem(String className, String themeNodeName) {
		HashMap themeHashMap = null;
		if (themeNodeName == null) {
			themeNodeName = "";
		}
		if (className == null) {
			className = "";
		}
		
		HashMap themeCache = (HashMap) themeItemCache.get(className);
		ThemeCacheEntry themeCacheEntry = null;
		if (themeCache != null) {
			themeCacheEntry = (ThemeCacheEntry) themeCache.get(themeNodeName);
		}
		// check cache
		if (themeCacheEntry != null) {
			themeHashMap = themeCacheEntry.themeMap; // cached HashMap
		} else { // find themeHashMap
			themeHashMap = findThemeHashMap(className.concat("\"").concat(themeNodeName));

			if (themeHashMap == null) {
				themeHashMap = findThemeHashMap(className+"\"");
			}

			if (themeHashMap == null) {
				themeHashMap = findThemeHashMap("\"" + themeNodeName);
			}
			
			// cache theme
			themeCacheEntry = new ThemeCacheEntry();
			themeCacheEntry.themeMap = themeHashMap;

			if (themeCache == null) {
				themeCache = new HashMap();
				themeItemCache.put(className, themeCache);
			}
			themeCache.put(themeNodeName, themeCacheEntry);
		}		
		return themeHashMap;

	}

	public void setStringRes(ArrayList string_res) {
		stringRes = string_res;
		
		// The map is rebuilt from the new list; a null list leaves it null.
		if(this.langResMap!=null) this.langResMap=null;
		
		if(stringRes!=null) {
			langResMap = new HashMap();
			MOMLRes.updateLangResMap(langResMap, stringRes);
		}
	}

	public HashMap getLangResMap() {
		return langResMap;
	}

	public ArrayList getStringRes() {
		return stringRes;
	}
	
	public FunctionList getFunctions() {
		return functions;
	}

	public void setFunctions(FunctionList functions) {
		// Null is ignored and the previous list kept. Functions get a call context with this
		// container and no caller.
		if (functions != null) {
			this.functions = functions;
			this.functions.setCallContext(new CallContext(this, null, true));
		}
	}

	public void setUiFunctionCallManager(ScriptBlock uiFunctionCallManager) {
		if (uiFunctionCallManager != null) {
			this.uiFunctionCallManager = uiFunctionCallManager;
			this.uiFunctionCallManager.setCallContext(new CallContext(this, this, true));
		}
	}
	
	public void setUI(OrientationManager2 uiOr) {
		this.uiConfig = uiOr;
	}

	public OrientationManager2 getmUI() {
		return uiConfig;
	}
	
	/**
	 * Stores the attribute and opens the document immediately.
	 */
	public void setSrc(String src) {
		setAttrValue("src", src);
		open(new CallContext(this, this, true), src, null);
	}

	@Override
	public void setChildElement(DocumentNode elem, String parentDataSourceId, int parentDataSourcePos) {
		// An inline container gets the same child elements for both orientations; one that already
		// has a config keeps it. Its size is "fixed,fixed", read once it is made a document of its
		// own (a web view overlay).
		if (uiConfig == null) {
			OrientationManager2 uiMgr = new OrientationManager2();
			uiMgr.addEntry(new OrientationEntry("portrait", "fixed,fixed", elem.getChilds(), null));
			uiMgr.addEntry(new OrientationEntry("landscape", "fixed,fixed", elem.getChilds(), null));
			setLoadedFromFile(false);
			setUI(uiMgr);
		}
	}

	/**
	 * Walks a copy because removeView changes childViews. Views with a "__" id are removed and
	 * destroyed. Other views are parked, and stay attached while detach is true because createUI
	 * relocates them. Below a destroyed view, detach is false, so kept descendants are parked and
	 * detached. Containers are not descended into.
	 */
	private void detachChildViews(MOMLUIFrameLayout layoutView, boolean detach) {
		ArrayList childViews = new ArrayList(layoutView.childViews);
		layoutView.setNextChildAddViewIndex(0);

		for (Iterator iterator = childViews.iterator(); iterator.hasNext();) {
			MOMLUIFrameLayout childView = (MOMLUIFrameLayout) iterator.next();
			boolean remove = childView.id.startsWith("__");

			if (childView instanceof MOMLUIContainer == false) {
				detachChildViews(childView, remove == false && detach);
			}
			if (remove == false) {
				pendingViews.add(childView);
				if (detach == false) {
					layoutView.removeView(childView);
				}
			} else {
				childView.remove();
				layoutView.removeView(childView);
			}
		}
	}
	
	@Override
	public void setPreVisibility(BaseControl topCtrl, int topVisibility,
			int superVisibility, int selfVisiblity) {
		super.setPreVisibility(topCtrl, topVisibility, superVisibility, selfVisiblity);
		
		// After the initial update, popup targets are hidden now and PopupHideRunnable is posted
		// to run their effects; without a popup effect the shared list is just emptied.
		if(isInitialUpdated) {
			if (getHandler() != null) {
				if (hasPopupEffect()) {
					Handler handler = getHandler();
					if (handler != null) {
						hideAllPopupTargets();
						handler.postDelayed(new PopupHideRunnable(this), 0);
					}
				} else {
					popupEffectTargets.clear();
				}
			}
		}
	}
	
	private static void hideAllPopupTargets() {
		if (popupEffectTargets != null) {
			for (int i=0; i<popupEffectTargets.size(); i++) {
				((BaseControl) popupEffectTargets.get(i)).setVisibility(View.INVISIBLE);
			}
		}
	}

	private static boolean hasPopupEffect() {
		if (popupEffectTargets != null) {
			for (int i=0; i<popupEffectTargets.size(); i++) {
				if (((BaseControl) popupEffectTargets.get(i)).usePopupEffect()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * A control qualifies only with a popup effect and a non-empty hideEffect, but its children
	 * are scanned either way.
	 */
	private static void addPopupEffectTarget(BaseControl target) {
		if (target.usePopupEffect() && MOMLMisc.isNotEmpty(target.getAttrValue("hideEffect"))) {
			popupEffectTargets.add(target);
		}
		
		for (int i=0, len=target.childViews.size(); i<len; i++) {
			MOMLUIFrameLayout child = (MOMLUIFrameLayout) target.childViews.get(i);
			if (child instanceof BaseControl) {
				addPopupEffectTarget((BaseControl) child);
			}
		}
	}
	
	/**
	 * A container with a src attribute opens that document once its initial update runs.
	 */
	@Override
	protected void onInitialUpdate() {
		super.onInitialUpdate();
		
		String src = getAttrValue("src"); 
		
		if (MOMLMisc.isNotEmpty(src)) {
			open(new CallContext(this, this, true), src, null);
		}
	}
	
	public static void resetPopupTargetsOf(MOMLUIContainer path) {
		path.clearPopupAndClose();
	}

	public static void applyPopupEffectsOf(MOMLUIContainer path, boolean isShow, EffectHandler defaultEffectHandler) {
		applyPopupEffects(isShow, defaultEffectHandler);
	}

	/**
	 * Each target gets showEffect or hideEffect with a wrapped callback, and the shared list is
	 * then emptied, so each collection is applied once.
	 */
	private static void applyPopupEffects(boolean isShow, EffectHandler defaultEffectHandler) {
		if (popupEffectTargets != null) {
			for (int i=0; i<popupEffectTargets.size(); i++) {
				BaseControl child = (BaseControl) popupEffectTargets.get(i);

				EffectUtils.prepareTarget(child);
				EffectHandler callbackHandler = (new PopupEffectWrapper(defaultEffectHandler)).wrap(child, isShow);
				
				if (isShow) {
					child.checkAndApplyViewEffect("showEffect", callbackHandler);
				} else {
					child.checkAndApplyViewEffect("hideEffect", callbackHandler);
				}
			}
			popupEffectTargets.clear();
		}
	}

	/**
	 * With descendent false, events fire parent first (pre-order); with true, children first
	 * (post-order).
	 */
	@SuppressWarnings("unchecked")
	public void notifyContainers(boolean descendent, MOMLUIFrameLayout parent, String name) {
		MOMLUIFrameLayout child;

		if ((descendent == false) && parent instanceof MOMLUIContainer) {
			((MOMLUIContainer) parent).fireEvent(name);
		}

		for (int i=0, len=parent.childViews.size(); i<len; i++) {
			child = (MOMLUIFrameLayout) parent.childViews.get(i);

			notifyContainers(descendent, child, name);
		}

		if ((descendent != false) && parent instanceof MOMLUIContainer) {
			((MOMLUIContainer) parent).fireEvent(name);
		}
	}
	
	/**
	 * Children are torn down last to first, before their parent. Containers are reset, and other
	 * views closed with momlClose. The initialized flag read is this instance's, so the first call
	 * fires no onUnLoad anywhere and later calls fire it on every container.
	 */
	public void initContainers(MOMLUIFrameLayout parent) {
		MOMLUIFrameLayout child;
		MOMLUIContainer container;

		for (int i=parent.childViews.size()-1; i >= 0; i--) {
			child = (MOMLUIFrameLayout) parent.childViews.get(i);

			initContainers(child);
		}

		if (parent instanceof MOMLUIContainer) {
			container = (MOMLUIContainer) parent;
			container.initContainer();
			
			if (initialized) {
				container.fireEvent("onUnLoad");
			} else {
				initialized = true;
			}
		} else {
			parent.momlClose();
		}
	}

	/**
	 * Also empties the view cache and unregisters the data source manager, so the next drawUI
	 * starts from nothing.
	 */
	public void initContainer() {
		themeItemCache.clear();
		currentOrientation = null;
		removeAllViews();
		cacheContainer.removeAllViews();
		if (dataSourceManager != null) {
			dataSourceManager.removeDataSourceManager(getMomlContext().getId(), dataSourceManager.managerId);
			dataSourceManager = null;
		}
	}

	@Override
	public void remove() {
		// onUnLoad fires after the superclass removal, and the data source manager is then
		// unregistered.
		super.remove();
		fireEvent("onUnLoad");
		if (dataSourceManager != null) {
			dataSourceManager.removeDataSourceManager(getMomlContext().getId(), dataSourceManager.managerId);
		}
	}
	
	public boolean isExist(CallContext context, String key) {
		// Looks the key up with this container as the object and the original caller kept.
		CallContext ctx = new CallContext(this, context.getCaller(), true);
		getMomlContext().getUIManager();
		
		return ContainerResolver.findObject(ctx, key, false) != null;
	}
}
