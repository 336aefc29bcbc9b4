/*
 * Provides the shared base for MOML layout elements: a FrameLayout that keeps its own ordered
 * child list and superView link beside Android's hierarchy. Layout strings set by setDefaultLayout
 * or setLayoutValue are resolved by getLayoutValue. The setMOMLLeft/Top/Width/Height setters scale
 * values through adjustSize into ctrlLayoutValues and keep momlRect as those values divided by the
 * parent container's ratio. momlUpdateLayout rounds ctrlLayoutValues into pixel LayoutParams.
 * findUIView resolves dotted paths over the superView/childViews tree, which addView and
 * removeView must keep consistent.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLUIObjectHandler;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * MOMLUIFrameLayout 的根據類別
 */
public class MomlFrameLayoutBase extends FrameLayout {
	/** 文件 ID (id#) - 沒有片段辨識字串 */
	public String id;
	/** 對應 UI 控制項的 UI 物件處理器 */
	public MOMLUIObjectHandler uiObjectHandler;
	/** 對應 UI 控制項的 UI 物件 */
	public MOMLUIObject uiObject;
	/**
	 * Document node this element was built from; its name selects POPUP history recording and
	 * container padding handling, and its document id groups elements for findDocumentContainer.
	 */
	public DocumentNode uiElement;
	/**
	 * Original width [0] and height [1]; a child's adjustSize subtracts these from this element's
	 * current control width and height to get how much it has grown.
	 */
	protected float[] orgSize = new float[2];
	/** 目前的 l, t, w, h 數據 */
	public float[] momlRect = new float[4];
	/** reSize 設置 */
	public String reSize;
	/**
	 * Left, top, width and height in scaled control units as produced by adjustSize; momlRect
	 * holds the same values divided by the parent container's ratio, and momlUpdateLayout rounds
	 * these into pixels.
	 */
	public float[] ctrlLayoutValues = new float[4];
	/** 以 ',' 分割後的 L,T,W,H */
	public String[] layoutValues;
	/** L,T,W,H 的數據 s */
	public String layoutValue;
	/** 排列類型; 未設定時依父元素, 預設為 relative **/
	public String layoutType;
	/** align 細部選項值 **/
	protected int alignOption = -1;
	/** 排列方式: relative, linear, flow **/
	protected String alignType;
	/** 是否已執行過初始更新 **/
	public boolean isInitialUpdated;
	/** 父資料來源的 ID **/
	public String parentDataSourceId = null;
	/** 父資料來源中的位置; 預設為 -1 **/
	public int parentDataSourcePos = -1;
	/** 父元素 */
	public MOMLUIFrameLayout superView;
	/**
	 * Ordered MOML children, kept in step with the Android children by addView and removeView;
	 * sibling lookup, id search, dirty counts and auto-sizing all walk this list.
	 */
	public ArrayList childViews = new ArrayList();
	/**
	 * Cached result of findDocumentContainer, filled by getDocumentContainer once a lookup returns
	 * a non-null container.
	 */
	private MOMLUIContainer documentContainer;
	/**
	 * L,T,R,B 的數據 s
	 */
	private String layoutMarginsText;
	/**
	 * L,T,R,B 的數據 v
	 */
	private float[] layoutMarginValues = new float[4];
	/**
	 * L,T,R,B 的數據 v
	 */
	private float[] layoutPaddings = new float[4];
	/** left, top, width, height 的 dirty flag */
	protected boolean[] dirtyFlags = new boolean[4];
	/** 下一個子元素加入時的索引號碼。 */
	private int nextChildAddViewIndex;

	/**
	 * Non-greedy, so each bracket pair matches on its own: "a[1][2]" yields "[1]" and "[2]" rather
	 * than a single "[1][2]" match.
	 */
	private static Pattern bracketPattern = Pattern.compile("\\[.*?\\]");
	
	/**
	 * Added before each float-to-int truncation so that a value such as 2.99999, computed for 3,
	 * still yields 3.
	 */
	private float epsilon = 0.0001f;
	

	/** MOML 容器 Context */
	private MOMLContext momlContext;

	/**
	 * reSize split at ',' into four percentages, read by adjustSize by index: left, top, width,
	 * height.
	 */
	private String[] resizeValues;

	/**
	 * Constructor
	 */
	public MomlFrameLayoutBase(MOMLContext context) {
		super(context.getMomlView().getContext());
		// View ids default to View.NO_ID until assigned, so unless it is set later this reads
		// "-1".
		id = this.getId()+"";
		momlContext = context;
	}

	public MomlFrameLayoutBase(MOMLContext context, MOMLUIFrameLayout parent, DocumentNode element) {
		super(context.getMomlView().getContext());
		id = this.getId()+"";
		momlContext = context;
		uiElement = element;

		// Attaching through addView also sets this element's superView, which the layout and
		// lookup methods rely on.
		if (parent != null) {
			parent.addView((MOMLUIFrameLayout)this);
		}
	}
	
	/**
	 * Maps a requested coordinate to control units for index 0..3 (left, top, width, height).
	 * Without a resize rule, it multiplies by the parent container's width ratio for even indexes
	 * and its height ratio for odd ones. With a rule, no ratio is applied; instead a percentage of
	 * the parent's growth is added. For the root, that growth is mGrowWidth/mGrowHeight; otherwise
	 * it is the parent's current control size minus its original size. Example: parent width 300,
	 * original width 200 and resize value 50 add 50 to the width.
	 */
	private float adjustSize(float size, int index) {
		float result = size;

		if (reSize == null) {
			float ratio = getTypeRatio(index);
			result = result * ratio;
		} else { 
			int layoutIndex = index;
			// A two-value layout holds only width and height, so left and top pass through
			// unchanged, and width/height read layoutValues[0] and [1].
			if (layoutValues.length < 4) {
				if (index == 0 || index == 1) {
					return size;
				}
				layoutIndex = index - 2;
			}
			// Sizes written as auto get no growth, and neither does an element with no superView.
			if (!layoutValues[layoutIndex].trim().equals("auto")) {
				MOMLUIFrameLayout bridge = superView;
				if (bridge != null) {
					// Requires setResize to have run first; a percentage that is not an integer
					// makes parseInt throw.
					int value = Integer.parseInt(resizeValues[index].trim());
					if (bridge.id.equals("root")) {
						if (index % 2 == 0) {
							result += ((MOMLUIContainer)bridge).mGrowWidth*((float) value/100);
						} else {
							result += ((MOMLUIContainer)bridge).mGrowHeight*((float) value/100);
						}						
					} else {
						float margin;
						if (index % 2 == 0) {
							margin = bridge.ctrlLayoutValues[2] - bridge.orgSize[0];
							result += (margin * ((float) value/100));
						} else {
							margin = bridge.ctrlLayoutValues[3] - bridge.orgSize[1];
							result += (margin * ((float) value/100));
						}	
					}
				}
			}
		}
		return result;
	}

	/** Returns the fractional part of the sum of the ancestors' control layout values at index k. */
	private float getFractionalOffset(int k) {
		float fractionalOffset = 0;
		MOMLUIFrameLayout ui = (MOMLUIFrameLayout) this;
		// Walks every ancestor to the top and sums their control offsets. Example: ancestor lefts
		// 10.3 and 20.4 sum to 30.7, which leaves a fraction of about 0.7.
		while (ui.superView instanceof MOMLUIFrameLayout) {
			fractionalOffset += ui.superView.ctrlLayoutValues[k];
			ui = ui.superView;
		}
		return fractionalOffset - (int)(fractionalOffset);
	}

	/**
	 * Resolves a layout string through LayoutValueResolver for the given edge index and parses it;
	 * a resolved text that is not a float makes parseFloat throw.
	 */
	private float parseLayoutFloat(String layout, int type) {
		return Float.parseFloat(LayoutValueResolver.resolveNumber(layout, (MOMLUIFrameLayout) this, type));
	}

	/**
	 * 將 left|right|bottom|fill 形式的 resize 值轉換成四個百分比值; 其他形式則原樣回傳。
	 */
	private static String normalizeResize(String value) {
		String result = value;
		// Only strings made purely of left, right, bottom, fill and '|' are converted; comma lists
		// such as "0,0,50,100" fall through unchanged.
		if (Pattern.compile("^(left|right|bottom|fill|\\|)+$").matcher(value).matches()) {
			String[] tags = value.split("\\|");
			// Bits combine, so right (7) together with bottom (25) gives 31, the same as fill;
			// left adds no bit.
			int flags = 0;
			for (int i = 0; i < tags.length; ++i) {
				if (tags[i].equals(AlignNames.directions[AlignDirection.LEFT.ordinal()]))
					;
				else if (tags[i].equals(AlignNames.directions[AlignDirection.RIGHT.ordinal()]))
					flags |= 7;
				else if (tags[i].equals(AlignNames.directions[AlignDirection.BOTTOM.ordinal()]))
					flags |= 25;
				else if (tags[i].equals(AlignNames.directions[AlignDirection.FILL.ordinal()]))
					flags |= 31;
			}
			// Full bits are tested first, so "right|bottom" becomes "0,0,100,100". "right" alone
			// grows only the width, "bottom" only the height, and "left" alone keeps everything
			// fixed.
			if ((flags & 31) == 31)
				result = "0,0,100,100";
			else if ((flags & 7) == 7)
				result = "0,0,100,0";
			else if ((flags & 25) == 25)
				result = "0,0,0,100";
			else
				result = "0,0,0,0";
		}
		return result;
	}

	/**
	 * Supplies a layout when none is given. A relative element with a previous sibling starts at
	 * that sibling's right edge and top, and the first child starts at 0,0. Linear and flow
	 * layouts get only width and height, both auto. layoutType must not be null here.
	 */
	private String defaultLayoutValue(String layout, String layoutType) {
		String result = layout;
		if (layout == null || layout.length() == 0) {
			// Resolving "prev" through findUIView returns getPrevView(), which is null for the
			// first child or for a detached element.
			MOMLUIFrameLayout prevChild = findUIView("prev", false, true, false, 0);
			if (layoutType.equals("relative")) {
				if (prevChild != null) {
					result = "{prev.right},{prev.top},auto,auto";
				} else {
					result = "0,0,auto,auto";
				}
			} else {
				result = "auto,auto";
			}
		}
		return result;
	}

	/**
	 * Finds the nearest MOMLUIContainer at or above the context's parent by following superView;
	 * returns null when the context is null or no container is reached.
	 */
	private static MOMLUIContainer getContextContainer(CallContext context) {
		if (context == null)
			return null;
		MOMLUIFrameLayout caller;
		for (caller = context.getParent(); caller != null && !(caller instanceof MOMLUIContainer); caller = caller.superView)
			;
		return (MOMLUIContainer)caller;
	}

	/**
	 * Only elements whose document node is named POPUP are added to the action history; called on
	 * initial update and whenever the element is made visible.
	 */
	private void recordPopupAction() {
		if (uiElement.getName() != null && uiElement.getName().equals("POPUP")) {
			momlContext.getActionHistoryManager().addHistory("POPUP", this);
		}
	}

	/**
	 * Rebuilds alignOption from scratch: it is reset to 0 and each recognized option ORs in its
	 * bits, so options combine and unknown ones are ignored. Composite options equal their parts,
	 * e.g. CENTER 0x101 = HCENTER 0x100 | VCENTER 1, FILL 0x1f1f = HFILL | VFILL, JUSTIFY 0xc0c =
	 * HJUSTIFY | VJUSTIFY. Example: "right|vcenter" gives 0x1900 | 1 = 0x1901.
	 */
	private void parseAlignOptions(String[] options) {
		alignOption = 0;

		if (options.length == 0) {
			return;
		}

		for (int i = 0, len = options.length; i < len; i++) {
			if (options[i].equals(AlignNames.alignOptions[AlignOption.VERTICAL.ordinal()])) {
				alignOption |= 0x10000000;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.HORIZONTAL.ordinal()])) {
				// horizontal sets no flag
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.WIDESIDE.ordinal()])) {
				alignOption |= 0x20000000;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.NARROWSIDE.ordinal()])) {
				alignOption |= 0x40000000;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.CENTER.ordinal()])) {
				alignOption |= 0x101;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.VCENTER.ordinal()])) {
				alignOption |= 1;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.HCENTER.ordinal()])) {
				alignOption |= 0x100;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.LEFT.ordinal()])) {
				alignOption |= 0x700;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.RIGHT.ordinal()])) {
				alignOption |= 0x1900;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.HFILL.ordinal()])) {
				alignOption |= 0x1f00;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.HJUSTIFY.ordinal()])) {
				alignOption |= 0xc00;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.TOP.ordinal()])) {
				alignOption |= 7;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.BOTTOM.ordinal()])) {
				alignOption |= 0x19;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.VFILL.ordinal()])) {
				alignOption |= 0x1f;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.VJUSTIFY.ordinal()])) {
				alignOption |= 0xc;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.FILL.ordinal()])) {
				alignOption |= 0x1f1f;					
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.JUSTIFY.ordinal()])) {
				alignOption |= 0xc0c;					
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.SUBCENTER.ordinal()])) {
				alignOption |= 0xc0000;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.SUBLEFT.ordinal()])) {
				alignOption |= 0x70000;
			} else if (options[i].equals(AlignNames.alignOptions[AlignOption.SUBRIGHT.ordinal()])) {
				alignOption |= 0x190000;
			}else if (options[i].equals(AlignNames.alignOptions[AlignOption.SUBTOP.ordinal()])) {
				alignOption |= 0xe00000;
			}else if (options[i].equals(AlignNames.alignOptions[AlignOption.SUBBOTTOM.ordinal()])) {
				alignOption |= 0x3200000;
			}
		}
	}

	/**
	 * The indexOf test skips the regex for plain ids; a lone '[' without a closing ']' still
	 * counts as no index.
	 */
	private static boolean hasBracketIndex(String path) {
		if (path.indexOf('[') < 0)
			return false;
		Matcher m = bracketPattern.matcher(path);
		return m.find();
	}

	/** True when the caller has a reSize value and is not marked as a navigation container. */
	private static boolean isNonNavigationCaller(CallContext context) {
		if (context == null || context.getCaller() == null || context.getCaller().reSize == null)
			return false;
		// The caller must be a BaseControl; a missing attribute counts as not being a navigation
		// container.
		String result = ((BaseControl) context.getCaller()).getAttrValue("isNavigationContainer");
		return result == null ? true : !result.equals("true");
	}


	/**
	 * Collects every bracketed index in order and keeps only the text before the first '[' as the
	 * base id, e.g. "list[2][0]" gives base "list" with indexes [2, 0]. Empty brackets return
	 * null, and an index that is not a number makes parseInt throw. The lookup itself goes to
	 * getArrayUIView, which in this class returns null.
	 */
	private MOMLUIFrameLayout findArrayElementView(String path) {
		MOMLUIFrameLayout result = null;
		Matcher m = bracketPattern.matcher(path);
		ArrayList<Integer> indexs = new ArrayList<Integer>();

		while (m.find()) {
			String indexString = path.substring(m.start() + 1, m.end() - 1);
			if (!MOMLMisc.isNotEmpty(indexString)) {
				return null;
			}
			indexs.add(Integer.parseInt(indexString));
		}
		int offsetIndex = path.indexOf('[');
		// Callers pass only ids that hasBracketIndex accepted, so a '[' is present and the base id
		// is the part before it.
		path = (offsetIndex != -1) ? path.substring(0, offsetIndex) : "";

		result = getArrayUIView(path, indexs);

		return result;
	}

	/**
	 * Creates and attaches a new CONTAINER child with the given id, under this element if it is a
	 * container and otherwise under its nearest container, which must exist. The new container
	 * fills its parent: the parent's momlRect size is converted back to control units and then
	 * divided by the parent's own ratio. Example: a non-root parent with momlRect width 200, a
	 * parent-of-parent ratio of 1.5 and an own ratio of 1.5 gives width 200.
	 */
	private MOMLUIContainer createContainerChild(String path) {
		MOMLUIContainer parent = null;

		if (this instanceof MOMLUIContainer)
			parent = (MOMLUIContainer) this;
		else
			parent = ((MOMLUIFrameLayout) this).getParentContainer();

		DocumentNode documentNode = new DocumentNode();
		documentNode.setChilds(new ArrayList());
		documentNode.setParentElement(parent.uiElement);
		documentNode.setName("CONTAINER");
		HashMap<String, String> attributes = documentNode.getAttributes();
		// Locale.US keeps '.' as the decimal separator; a comma produced by %f would break the
		// later split of the layout at ','.
		String layout = parent.id.equals("root") ? String.format(Locale.US, "0,0,%f,%f",
		parent.getMOMLWidth(null) * (1/parent.getWidthRatio()),
		parent.getMOMLHeight(null) * (1/parent.getHeightRatio())) :
		 String.format(Locale.US, "0,0,%f,%f",
			parent.getMOMLWidth(null) * parent.getParentWidthRatio()/parent.getWidthRatio(),
		 	parent.getMOMLHeight(null) * parent.getParentHeightRatio()/parent.getHeightRatio());
		attributes.put("layout", layout);
		
		attributes.put("id", path);
		// The new container inherits this element's data-source id and position.
		return (MOMLUIContainer) parent.makeUIFromElements(parent, documentNode, parentDataSourceId, parentDataSourcePos);
	}

	/**
	 * Walks up from the given element while the document id matches its own, ending at the topmost
	 * ancestor from the same document. That ancestor is returned only if it is a MOMLUIContainer;
	 * a null start or a top ancestor that is not a container yields null.
	 */
	public static MOMLUIContainer findDocumentContainer(MOMLUIFrameLayout container) {
		if (container == null) {
			return null;
		}
		MOMLUIFrameLayout documentContainer = null;
		int docId = container.uiElement.getDocumentId();
		MOMLUIFrameLayout nextContainer = container;
		while (nextContainer != null) {
			if (docId == nextContainer.uiElement.getDocumentId()) {
				documentContainer = nextContainer;
				nextContainer = nextContainer.superView;
			} else {
				break;
			}
		}
		return (documentContainer == null || !(documentContainer instanceof MOMLUIContainer)) ? null : (MOMLUIContainer)documentContainer;
	}

	/**
	 * 在原有的 UI 元素實作上，加入記錄子元素的新增索引編號的機制。<br/>
	 * 
	 * @param child MOMLUIFrameLayout - 子元素的 UI 物件
	 */
	public void addView(MOMLUIFrameLayout child) {
		// Inserts at nextChildAddViewIndex rather than at the end. Lowering that index with
		// setNextChildAddViewIndex places later children in the middle of childViews, while the
		// Android child is still appended. An index above the list size makes ArrayList.add throw.
		super.addView(child);
		childViews.add(nextChildAddViewIndex,child);
		nextChildAddViewIndex++;
		
		// superView is set after insertion; lookups and ratio methods follow this link, not the
		// Android parent.
		child.superView = (MOMLUIFrameLayout) this;
	}

	/**
	 * 找到正確的 UIObjectHandler 物件，可能不在 container (相對路徑底下)
	 */
	public MOMLUIObjectHandler findUIObjectHandler() {
		// Looks the handler up by the dotted full id, so it is found by absolute path; if the
		// chain never reaches root, the full id is null and is passed as is.
		String id = getFullId();
		return momlContext.getMomlViewInternal().getUIObjectHandler(id);
	}

	/**
	 * 依路徑尋找 UI 元素。
	 * @param reqPath 相對容器的 ID#; '.' 可分隔多層定義, 'caller' 為自己,
	 * 				'prev' 為前一個兄弟元素, 'parent' 為父元素, 'next' 為次一個兄弟元素, 'container' 為最近的父容器,
	 * 				'new' 創建新子容器, 'document' 為同一文件結構中的最上層容器,
	 * 				'root' 為最頂點容器; 可使用 '[i]' 代表索引
	 * @param autoCreate 指出若獲取到 null 時是否自動產生新的子容器
	 * @param startFromParentContainer 指出是否從父容器開始搜尋
	 * @param fromFunction 第一層的 'parent', 'container', 'document' 是否指向自己
	 * @param level 目前解析到的路徑層數
	 * @return 對應路徑的 UI 元素; 若沒有則為 null
	 */
	public MOMLUIFrameLayout findUIView(String reqPath, boolean autoCreate, boolean startFromParentContainer, boolean fromFunction, int level) {
		// Splits off the first dot segment and resolves it. It then recurses on the rest from the
		// element found, with startFromParentContainer false and level + 1. Example:
		// "container.btn1" resolves the nearest container, then looks up btn1 among its children.
		// An empty segment, such as one left by a leading '.', yields null.
		MOMLUIFrameLayout result = null;
		int posInPath = reqPath.indexOf(".");
		String targetId = reqPath;

		if (posInPath >= 0)
			targetId = reqPath.substring(0, posInPath);
		if (MOMLMisc.isNotEmpty(targetId)) {
			// Bracket syntax is checked before the keywords, so "root[0]" is an array lookup, not
			// the root.
			if (hasBracketIndex(targetId)) {
				result = findArrayElementView(targetId);
			} else if (targetId.equals("root")) {
				result = momlContext.getMomlViewInternal().getRootView();
			} else if (targetId.equals("caller")) {
				result = (MOMLUIFrameLayout) this;
			} else if (targetId.equals("parent")) {
				// At level 0 with fromFunction set, parent, container and document all mean this
				// element itself; deeper segments use the real relatives.
				if (fromFunction && level == 0)
					result = (MOMLUIFrameLayout) this;
				else
					result = getParentView();
			} else if (targetId.equals("prev")) {
				result = getPrevView();
			} else if (targetId.equals("next")) {
				result = getNextView();
			} else if (targetId.equals("container")) {
				if (fromFunction && level == 0)
					result = (MOMLUIFrameLayout) this;
				else
					result = getParentContainer();
			} else if (targetId.equals("new")) {
				// Every "new" segment creates a fresh container with a generated id, even when the
				// same path is resolved again.
				String id = momlContext.getGeneratedId("CONTAINER");
				result = createContainerChild(id);
			} else if (targetId.equals("document")) {
				if (fromFunction && level == 0)
					result = (MOMLUIFrameLayout) this;
				else
					result = getDocumentContainer();
			} else {
				// With startFromParentContainer set, plain ids are searched in the nearest
				// container's id scope; otherwise they are searched among this element's own
				// children. autoCreate adds a container with that id when nothing matches.
				if (startFromParentContainer) {
					MOMLUIContainer parent = getParentContainer();
					if (parent != null) {
						result = parent.findUIViewById(targetId, false);
					}
				} else {
					result = findUIViewById(targetId, false);
				}
				if (result == null && autoCreate) {
					result = createContainerChild(targetId);
				}
			}
			if (result != null && posInPath != -1) {
				result = result.findUIView(reqPath.substring(posInPath + 1), autoCreate, false, fromFunction, level + 1);
			}
		}
		return result;
	}

	/**
	 * 找到目標 UI 控制項
	 * @param id 該文件元素的 ID
	 * @param findFromSuperView 是否也比對自身的 ID
	 * @return 對應 ID# 的 {@link MOMLUIFrameLayout} 元素; 若沒有則為 null
	 */
	public MOMLUIFrameLayout findUIViewById(String id, boolean findFromSuperView) {
		// Searches depth-first over childViews in order and returns the first match. Child
		// containers are matched only by their own id and are not searched inside, so each
		// container forms its own id scope. Other children are compared themselves and then
		// searched recursively. The top-level call compares this element's own id only when
		// findFromSuperView is true.
		MOMLUIFrameLayout result = null;

		if (findFromSuperView && this.id.equals(id)) {
			result = (MOMLUIFrameLayout) this;
		} else {
			int size = childViews.size();
			for (int i = 0; i < size; i++) {
				MOMLUIFrameLayout gui = (MOMLUIFrameLayout) childViews.get(i);
				if (gui instanceof MOMLUIContainer) {
					if (gui.id.equals(id))
						return gui;
				} else {
					result = gui.findUIViewById(id, true);
					if (result != null)
						return result;
				}
			}
		}
		return result;
	}

	/**
	 * 觸發事件
	 * @param name 事件名稱, 例如 onCreate
	 * @param param 事件參數
	 * @return 由指定事件處理器處理後的執行結果, 若有
	 */
	public String fireEvent(String name, String... param) {
		String result = null;
		// Returns null until both a handler and a UI object are set, for example before
		// onInitialUpdate.
		if (uiObjectHandler != null && uiObject != null) {
			result = uiObjectHandler.onEvent(uiObject, name, param);
		}
		return result;
	}

	public int getAlignOption() {
		return alignOption;
	}

	public String getAlignType() {
		return alignType;
	}

	/**
	 * Counts the views in the subtree that have any dirty flag set.
	 * @return Count of views with dirty flags.
	 */
	public int getAllDirtyFlagCount(MOMLUIFrameLayout container, boolean isParentLoadFromFile) {
		// Counts the given element if any of its flags is set, then counts its descendants.
		// Descent stops at containers loaded from file, except for the starting container when
		// isParentLoadFromFile is true. Recursive calls pass false, so deeper loaded containers
		// are counted but not entered.
		int result = 0;
		if (container.getDirtyFlagCount() > 0)
			result++;
		if (isParentLoadFromFile || !(container instanceof MOMLUIContainer) || !((MOMLUIContainer)container).isLoadedFromFile()) {
			int size = container.childViews.size();
			for (int i = 0; i < size; i++) {
				result += getAllDirtyFlagCount((MOMLUIFrameLayout) container.childViews.get(i), false);
			}
		}
		return result;
	}

	/**
	 * Counts the child views that have any dirty flag set.
	 * @return Count of child views with dirty flags.
	 */
	public int getAllDirtyFlagCountOfChild() {
		int result = 0;
		int size = childViews.size();
		for (int i = 0; i < size; i++) {
			if (((MOMLUIFrameLayout) childViews.get(i)).getDirtyFlagCount() > 0)
				result++;
		}
		return result;
	}

	/**
	 * 依據索引值的陣列來獲取合適的 UI 元素實體。
	 * @param path
	 * @param indexs
	 * @return 複合指定條件的 UI 元素實體。
	 */
	protected MOMLUIFrameLayout getArrayUIView(String path, List indexs) {
		return null;
	}

	/**
	 * 取得控制項的內部 View
	 * @return 控制項的內部 View
	 */
	public View getCtrlView() {
		return null;
	}

	/**
	 * 返回特定旗標值
	 * @param index 旗標索引號碼
	 * @return 特定旗標值
	 */
	public boolean getDirtyFlag(int index) {
		return dirtyFlags[index];
	}

	/**
	 * Returns the number of dirty flags that are set.
	 * @return The count of flags.
	 */
	public int getDirtyFlagCount() {
		int result = 0;

		for (int i = 0; i < 4; ++i) {
			if (dirtyFlags[i] == true)
				++result;
		}
		return result;
	}

	public MOMLUIContainer getDocumentContainer() {
		// Only a non-null result is cached, so a failed lookup is retried on the next call; the
		// search starts at superView, not at this element.
		if (documentContainer == null)
			documentContainer = findDocumentContainer(superView);
		return documentContainer;
	}

	/** 回傳有片段辨識字串的完整 ID# */
	public String getFullId() {
		// Climbs through parent containers, joining each container id with '.' via
		// MOMLMisc.appendString, until it reaches an element whose id is root. The root itself
		// returns "root". If the chain ends at a container that is not root, the result is null.
		String path = null;
		String tempId = id;

		MomlFrameLayoutBase current = this;
		while (true) {
			if (current.id.equals("root")) {
				path = tempId;
				break;
			}
			MOMLUIContainer parent = current.getParentContainer();
			if (parent == null) {
				break;
			}
			tempId = MOMLMisc.appendString(".", tempId);
			tempId = MOMLMisc.appendString(parent.id, tempId);
			current = parent;
		}
		return path;
	}

	/** Gets the MOML Auto size. */
	//virtual
	public float getMOMLAutoSize(int type) {
		return 0;
	}

	/**
	 *取得左手系統中, 座標值
	 * @return float - 該控制項左手系統中, 元素左方的實際座標值
	 */
	//virtual
	public float getMOMLLeft(CallContext caller) {
		// A caller with a resize rule that is not a navigation container gets raw control units.
		// Otherwise, when the caller sits under a different container than this element's parent
		// container, control units are divided by that container's width ratio. In the same
		// container, or with no context, momlRect is returned. Example: control left 150 under a
		// caller container with ratio 1.5 gives 100.
		if (isNonNavigationCaller(caller)) {
			return ctrlLayoutValues[0];
		}
		MOMLUIContainer ctx = getContextContainer(caller);
		return ctx != null && ctx != getParentContainer() ? ctrlLayoutValues[0] / ctx.getWidthRatio() : momlRect[0];
	}

	/**
	 * 取得左手系統中, 實際座標值
	 * @return float - 該控制項左手系統中, 元素上方的實際座標值
	 */
	//virtual
	public float getMOMLTop(CallContext caller) {
		// Same three cases as getMOMLLeft, using the height ratio.
		if (isNonNavigationCaller(caller)) {
			return ctrlLayoutValues[1];
		}
		MOMLUIContainer ctx = getContextContainer(caller);
		return ctx != null && ctx != getParentContainer() ? ctrlLayoutValues[1] / ctx.getHeightRatio() : momlRect[1];
	}	

	/**
	 * 取得左手系統中, 實際座標值
	 * @return float - 該控制項左手系統中, 元素右方的實際座標值
	 */
	//virtual
	public float getMOMLRight(CallContext caller) {
		// Right edge is left plus width, under the same three cases as getMOMLLeft.
		if (isNonNavigationCaller(caller)) {
			return ctrlLayoutValues[0] + ctrlLayoutValues[2];
		}
		MOMLUIContainer ctx = getContextContainer(caller);
		return ctx != null && ctx != getParentContainer() ? (ctrlLayoutValues[0] + ctrlLayoutValues[2]) / ctx.getWidthRatio() : momlRect[0] + momlRect[2];
	}

	/**
	 * 取得左手系統中, 實際座標值
	 * @return float - 該控制項左手系統中, 元素下方的實際座標值
	 */
	//virtual
	public float getMOMLBottom(CallContext caller) {
		// Bottom edge is top plus height, under the same three cases, with the height ratio.
		if (isNonNavigationCaller(caller)) {
			return ctrlLayoutValues[1] + ctrlLayoutValues[3];
		}
		MOMLUIContainer ctx = getContextContainer(caller);
		return ctx != null && ctx != getParentContainer() ? (ctrlLayoutValues[1] + ctrlLayoutValues[3]) / ctx.getHeightRatio() : momlRect[1] + momlRect[3];
	}

	/**
	 *取得該元素寬度
	 * @return float - 該控制項的實際寬度
	 */
	//virtual
	public float getMOMLWidth(CallContext caller) {
		if (isNonNavigationCaller(caller)) {
			return ctrlLayoutValues[2];
		}
		MOMLUIContainer ctx = getContextContainer(caller);
		return ctx != null && ctx != getParentContainer() ? ctrlLayoutValues[2] / ctx.getWidthRatio() : momlRect[2];	
	}

	/**
	 *取得該元素高度
	 * @return float - 該控制項的實際高度
	 */
	//virtual
	public float getMOMLHeight(CallContext caller) {
		if (isNonNavigationCaller(caller)) {
			return ctrlLayoutValues[3];
		}
		MOMLUIContainer ctx = getContextContainer(caller);
		return ctx != null && ctx != getParentContainer() ? ctrlLayoutValues[3] / ctx.getHeightRatio() : momlRect[3];
	}

	/**
	 * 取得最大的框定子元素的邊界值
	 * 
	 * @param minX
	 *            範圍左方
	 * @param minY
	 *            範圍上方
	 * @param width
	 *            範圍寬度
	 * @param height
	 *            範圍高度
	 * @param align
	 *            2 為水平方向, 其他為垂直方向
	 * @return 最大邊界值; linear 或 flow 排列時為最大邊界減最小邊界
	 */
	public float getMaxChildSize(float minX, float minY, float width, float height, int align) {
		// min starts high and max at 0, so the first counted child sets both. With no counted
		// child, relative layouts return 0 and so do linear and flow, since max is not above min.
		float min = 100000;
		float max = 0;
		getMOMLAutoSize(align);
		int size = childViews.size();
		for (int i = 0; i < size; i++) {
			MOMLUIFrameLayout guiElement = (MOMLUIFrameLayout) childViews.get(i);
			// Each child is measured in its own call context, so the getters apply that child's
			// own resize and container rules.
			CallContext context = new CallContext(guiElement);
			float cMin, cMax;

			// Horizontal extent runs from left minus left margin to left plus width plus right
			// margin. A child whose extent leaves minX..minX+width is skipped by keeping the
			// running min and max. Example: children spanning 10..50 and 40..90 in range 0..100
			// give 90, or 80 for linear and flow.
			if (align == 2) {
				cMax = guiElement.getMOMLLeft(context) + guiElement.getMOMLWidth(context) + guiElement.getLayoutMargin(2);
				cMin = guiElement.getMOMLLeft(context) - guiElement.getLayoutMargin(0);
				if (minX > cMin || cMax > minX + width) {
					cMax = max;
					cMin = min;
				} else {
					cMin = cMin < min ? cMin : min;
					cMax = max < cMax ? cMax : max;
				}
			} else {
				cMax = guiElement.getMOMLTop(context) + guiElement.getMOMLHeight(context) + guiElement.getLayoutMargin(3);
				cMin = guiElement.getMOMLTop(context) - guiElement.getLayoutMargin(1);
				// The vertical range test compares the child's top without its top margin against
				// minY, while the horizontal test includes the left margin.
				if (minY > guiElement.getMOMLTop(context) || cMax > minY + height) {
					cMax = max;
					cMin = min;
				} else {
					cMin = cMin < min ? cMin : min;
					cMax = max < cMax ? cMax : max;
				}
			}
			min = cMin;
			max = cMax;
		}
		if (alignType != null && (alignType.equals("linear") || alignType.equals("flow"))) {
			max = max > min ? max - min : 0;
		}

		return max;
	}

	/** 回傳控制項的元件內容 */
	public MOMLContext getMomlContext() {
		return momlContext;
	}

	/**
	 * 取得 {@link MOMLUIFrameLayout} 內屬性 {@link MOMLUIFrameLayout#ctrlLayoutValues} 值, 並以 Rect 型態回傳得到的數值<br/>
	 */
	public int[] getMomlUpdateLayoutValues() {
		// Converts ctrlLayoutValues to whole pixels relative to the parent, allowing for the
		// fractional part of the ancestors' summed offsets so edges land where absolute truncation
		// puts them. Example: offset fraction 0.7, left 5.5 and width 10.6 give x = (int)6.2001 =
		// 6, leftOffset = 0.2 and w = (int)10.8001 = 10. The right edge then sits at 16, the
		// truncation of 0.7 + 5.5 + 10.6 = 16.8.
		int[] result = new int[4];

		float xOffset = getFractionalOffset(0);
		float yOffset = getFractionalOffset(1);
		int x = (int)(ctrlLayoutValues[0] + epsilon + xOffset);
		int y = (int)(ctrlLayoutValues[1] + epsilon + yOffset);
		float leftOffset = ctrlLayoutValues[0] + xOffset - (int)(xOffset + ctrlLayoutValues[0] + epsilon);
		float topOffset = ctrlLayoutValues[1] + yOffset - (int)(yOffset + ctrlLayoutValues[1] + epsilon);
		int w = (int)(leftOffset + ctrlLayoutValues[2] + epsilon);
		int h = (int)(topOffset + ctrlLayoutValues[3] + epsilon);

		result[0] = x;
		result[1] = y;
		result[2] = w;
		result[3] = h;

		return result;
	}

	/**
	 * Maps the View visibility constant to visible, invisible or gone; any other value gives an
	 * empty string.
	 */
	public String getMomlVisibility() {
		String result = "";
		int mVisibility = this.getVisibility();
		if (mVisibility == this.VISIBLE) {
			result = "visible";
		} else if (mVisibility == this.INVISIBLE) {
			result = "invisible";
		} else if (mVisibility == this.GONE) {
			result = "gone";
		}
		return result;
	}

	/** 取得下一個子元素的加入索引值 */
	public int getNextChildAddViewIndex() {
		return nextChildAddViewIndex;
	}

	/**
	 * 取得下一個同輩元素
	 * @return 下一個同輩元素
	 */
	public MOMLUIFrameLayout getNextView() {
		// Identity search in the parent's childViews; null when this element is the last child, is
		// not in the list, or has no parent.
		MOMLUIFrameLayout result = null;
		if (superView instanceof MOMLUIFrameLayout) {
			MOMLUIFrameLayout parent = (MOMLUIFrameLayout) superView;
			int size = parent.childViews.size();
			for (int i = 0; i < size; i++) {
				if ((MOMLUIFrameLayout) parent.childViews.get(i) == this && i + 1 < size)
					return (MOMLUIFrameLayout) parent.childViews.get(i + 1);
			}
		}
		return result;
	}

	public float getOrgWidth() {
		return orgSize[0];
	}

	public float getOrgHeight() {
		return orgSize[1];
	}

	/**
	 * 返回該容器父容器
	 * @return 該容器父容器
	 */
	public MOMLUIContainer getParentContainer() {
		// Skips ancestors that are not containers; null when no container is above this element.
		MOMLUIFrameLayout result = superView;
		while (result != null && !(result instanceof MOMLUIContainer)) {
			result = result.superView;
		}
		return (MOMLUIContainer) result;
	}

	public float getParentHeightRatio() {
		// Root, and elements without a container above them, use ratio 1.
		float ratio = 1;
		if (!id.equals("root")) {
			MOMLUIContainer parent = ((MOMLUIFrameLayout) this).getParentContainer();
			if (parent != null)
				ratio = parent.getHeightRatio();
		}
		return ratio;
	}

	/** 回傳父容器元素 */
	public MOMLUIFrameLayout getParentView() {
		return (MOMLUIFrameLayout) superView;
	}

	public float getParentWidthRatio() {
		float ratio = 1;
		if (!id.equals("root")) {
			MOMLUIContainer parent = getParentContainer();
			if (parent != null)
				ratio = parent.getWidthRatio();
		}

		return ratio;
	}

	/**
	 * 取得前一個同輩元素
	 * @return 前一個同輩元素
	 */
	public MOMLUIFrameLayout getPrevView() {
		// Identity search in the parent's childViews; null for the first child, a child missing
		// from the list, or an element without a parent.
		MOMLUIFrameLayout result = null;
		if (superView instanceof MOMLUIFrameLayout) {
			MOMLUIFrameLayout parent = (MOMLUIFrameLayout) superView;
			int size = parent.childViews.size();
			for (int i = 0; i < size; i++) {
				if ((MOMLUIFrameLayout) parent.childViews.get(i) == this && i - 1 >= 0)
					return (MOMLUIFrameLayout) parent.childViews.get(i - 1);
			}
		}
		return result;
	}

	/**
	 * 取得元素的版面類型; 若本身並無設定, 則檢查父容器狀態; 若仍無定義, 則指定相對排列
	 * @return 元素的版面類型
	 */
	public String getRealLayoutType() {
		// Precedence is the element's own layoutType, then the parent's alignType, then the
		// parent's layoutType, and relative otherwise.
		String layoutType = LayoutTypeNames.names[LayoutType.RELATIVE.ordinal()];
		if (this.layoutType != null) {
			layoutType = this.layoutType;
		} else if (superView != null) {
			if (superView.alignType != null)
				layoutType = superView.alignType;
			else if (superView.layoutType != null)
				layoutType = superView.layoutType;
		}
		return layoutType;
	}

	/**
	 * 取得所有同輩元素加總的旗標設定數量
	 * @return 所有同輩元素加總的旗標設定數量
	 */
	public int getSumDirtyFlagCountOfSiblings() {
		// The sum includes this element's own flags, since it is one of the parent's children.
		int result = 0;
		if (superView != null) {
			MOMLUIFrameLayout parent = (MOMLUIFrameLayout) superView;
			int size = parent.childViews.size();
			for (int i = 0; i < size; i++) {
				result += ((MOMLUIFrameLayout) parent.childViews.get(i)).getDirtyFlagCount();
			}
		}
		return result;
	}

	public float getTypeRatio(int type) {
		float heightRatio = ((MOMLUIFrameLayout) this).getParentHeightRatio();
		float widthRatio = ((MOMLUIFrameLayout) this).getParentWidthRatio();
		// Even indexes (left, width) use the width ratio and odd ones (top, height) the height
		// ratio; both ratios are computed on every call.
		return type % 2 == 0 ? widthRatio : heightRatio;
	}

	/** 取得 MOML view 的 Context。 */
	public Context getWindowContext() {
		return momlContext.getMomlView().getContext();
	}

	/**
	 * 取得外邊界值
	 * @param index left: 0, top: 1, right: 2, bottom: 3
	 */
	public float getLayoutMargin(int index) {
		return layoutMarginValues[index];
	}

	/** 取得所有在控制項四個方位的外邊界附帶值。 */
	public String getLayoutMargins() {
		return this.layoutMarginsText;
	}

	/** 取得內邊界附帶值。 */
	public float getLayoutPadding(Edge edge) {
		return this.layoutPaddings[edge.ordinal()];
	}

	/**
	 * 取得佈局的 Layout value
	 * @param index 要取得值的索引位值 - 若為相對排列, left: 0, top: 1, width: 2, height: 3; 若為其他排列, width: 0, height: 1
	 */
	public float getLayoutValue(int index) {
		// For a two-value layout, width 2 and height 3 map to entries 0 and 1. A value containing
		// '{' evaluates only the text between the first '{' and the first '}' as a script
		// expression. Any other value that is not a number is evaluated whole. Plain numbers go
		// through LayoutValueResolver.resolveNumber and parseFloat. AgateScriptBridge.clear() is
		// called after each evaluation.
		if (index >= layoutValues.length)
			index -= 2;
		int openPos = layoutValues[index].indexOf("{");
		float result = 0f;
		CallContext context = new CallContext((MOMLUIFrameLayout) this);

		if (openPos >= 0) {
			int closePos = layoutValues[index].indexOf("}");
			result = (float) new AgateScriptBridge(momlContext, context, null)
			.evaluateNumber(LayoutValueResolver.resolveExpression(layoutValues[index].substring(openPos + 1, closePos), (MOMLUIFrameLayout) this, index));
			AgateScriptBridge.clear();
		} else if (!ValueChecker.isNumber(layoutValues[index])) {
			result = (float) new AgateScriptBridge(momlContext, context, null)
			.evaluateNumber(LayoutValueResolver.resolveExpression(layoutValues[index], (MOMLUIFrameLayout) this, index));
			AgateScriptBridge.clear();
		} else {
			result = Float.parseFloat(LayoutValueResolver.resolveNumber(layoutValues[index].trim(), (MOMLUIFrameLayout) this, index));
		}
		return result;
	}

	/**
	 * 取得佈局的 Layout value	
	 */
	public String getLayoutValue() {
		return layoutValue;
	}

	/**
	 * 取得佈局的 Layout value
	 * @param index 要取得值的索引位值 - 若為相對排列, left: 0, top: 1, width: 2, height: 3; 若為其他排列, width: 0, height: 1
	 */
	public String getLayoutValueStr(int index) {
		// In relative layouts the index is used as is. Otherwise left and top (0, 1) have no
		// string and return null, and width and height read entries 0 and 1.
		return LayoutTypeNames.names[LayoutType.RELATIVE.ordinal()].equals(getRealLayoutType()) ? layoutValues[index] : (index < 2 ? null : layoutValues[index - 2]);
	}

	/**
	 * Gets the is initial updated.
	 * @return The is initial updated
	 */
	public boolean getIsInitialUpdated() {
		return isInitialUpdated;
	}

	/**
	 * 判斷是否須檢查旗標值
	 * @param name
	 * @param isInvalidate
	 * @return 是否須檢查旗標值
	 */
	public boolean isDirtyFlagWithName(String name, boolean isInvalidate) {
		// True when any edge named in the string has its flag equal to isInvalidate. bottom needs
		// both the top and height flags to match, and right needs both left and width. Names match
		// by substring. Example: "right" with isInvalidate true needs flags 0 and 2 set.
		boolean result = name.contains("left") && isInvalidate == getDirtyFlag(0) || name.contains("top") && isInvalidate == getDirtyFlag(1) || name.contains("width") && isInvalidate == getDirtyFlag(2) || name.contains("height") && isInvalidate == getDirtyFlag(3) || name.contains("bottom") && isInvalidate == getDirtyFlag(1) && isInvalidate == getDirtyFlag(3) || name.contains("right") && isInvalidate == getDirtyFlag(0) && isInvalidate == getDirtyFlag(2);

		return result;
	}

	/**
	 * 判斷是否進行進行過初始定義
	 * @return true: 表示該元素已進行過初始定義
	 */
	public boolean isInitialUpdated() {
		return isInitialUpdated;
	}

	/** 要求 UI 管理器重新排列此元素 */
	public void invalidateMomlLayout() {
		momlContext.getUIManager().invalidateLayout((MOMLUIFrameLayout) this);
	}

	/**
	 *  關閉此 MOMLUIFrameLayout 物件
	 * @return true:如果已被關閉
	 */
	public boolean momlClose() {
		// Descendants are emptied recursively first; then this element is detached from its
		// superView, which also clears superView. Always reports true.
		remove();
		if (superView != null) {
			superView.removeView(this);
		}
		return true;
	}

	/**
	 * 元素設定資訊更新
	 */
	public void momlUpdateLayout() {
		// Does nothing while the view has no layout params.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();

		if (layoutParams != null) {
			int[] layout = getMomlUpdateLayoutValues();
			// Paddings stay zero without a parent; only parents named as containers hold non-zero
			// layoutPaddings, set by setMomlPadding.
			float paddings[] = new float[4];

			MOMLUIFrameLayout parent = (MOMLUIFrameLayout)this.getParentView();

			if (parent != null) {
				paddings[0] = parent.getLayoutPadding(Edge.LEFT);
				paddings[1] = parent.getLayoutPadding(Edge.TOP);
				paddings[2] = parent.getLayoutPadding(Edge.RIGHT);
				paddings[3] = parent.getLayoutPadding(Edge.BOTTOM);
			}

			// Parent padding is in design units, so it is scaled by the parent ratio and truncated
			// before being added to the pixel offset. FrameLayout params also get top-left gravity
			// so the margins place the child from the parent's top-left corner. Other param types
			// get only width and height.
			if (layoutParams instanceof FrameLayout.LayoutParams ) {
				((FrameLayout.LayoutParams)layoutParams).leftMargin = layout[0] + (int)(paddings[0] * getParentWidthRatio());
				((FrameLayout.LayoutParams)layoutParams).topMargin = layout[1] + (int)(paddings[1] * getParentHeightRatio());
				((FrameLayout.LayoutParams)layoutParams).gravity = Gravity.LEFT | Gravity.TOP;
			} else if (layoutParams instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams)layoutParams).leftMargin = layout[0] + (int)(paddings[0] * getParentWidthRatio());
				((LinearLayout.LayoutParams)layoutParams).topMargin = layout[1] + (int)(paddings[1] * getParentHeightRatio());
			} else if (layoutParams instanceof AbsoluteLayout.LayoutParams) {
				((AbsoluteLayout.LayoutParams)layoutParams).x = layout[0] + (int)(paddings[0] * getParentWidthRatio());
				((AbsoluteLayout.LayoutParams)layoutParams).y = layout[1] + (int)(paddings[1] * getParentHeightRatio());
			}

			layoutParams.width = layout[2];
			layoutParams.height = layout[3];

			setLayoutParams(layoutParams);
		}
	}

	/**
	 * 控制項產生時的相關初始化動作, 若有實作子控制項繼承之實作內容，可能需要包括該內容。
	 */
	protected void onInitialUpdate() {
		// Makes sure a default UI object exists, then lets the parent container's handler supply a
		// replacement through onCreateChild, which receives the default object. A handler
		// registered under this element's full id replaces uiObjectHandler. A replacement object
		// is bound back to this control.
		if (uiObject == null) {
			uiObject = new MOMLUIObject((MOMLUIFrameLayout)this);
		}

		MOMLUIObject newMoml = null;
		MOMLUIContainer parent = getParentContainer();

		if (parent != null) {
			if (parent.uiObjectHandler != null) {
				newMoml = parent.uiObjectHandler.onCreateChild(uiObject, uiElement.getName(), id);
			}
		}

		MOMLUIObjectHandler handler = findUIObjectHandler();
		if (handler != null) {
			uiObjectHandler = handler;
		}
		if (newMoml != null) {
			uiObject = newMoml;
			uiObject.setUiControl((MOMLUIFrameLayout)this);
		}

		getMomlVisibility();
		recordPopupAction();
	}

	/**
	 * Removes all the children UI controls.
	 */
	public void remove() {
		// removeAllChild recurses, so each descendant drops its Android views before this element
		// drops its own.
		removeAllChild();
		removeAllViews();
	}

	/**Removes all the children UI control.*/
	public void removeAllChild() {
		int size = childViews.size();
		for (int i = 0; i < size; i++) {
			((MOMLUIFrameLayout)childViews.get(i)).remove();
		}
	}

	/**
	 * 從 UI 的子元素層級中移除並且註銷指定的 UI 控制項實體。
	 * @param child 要移除的子元素 UI 控制項實體
	 */
	public void removeView(MomlFrameLayoutBase child) {
		super.removeView(child);
		// The index is read before removal: a child before the insertion point moves that point
		// back by one. Example: children a, b and c with index 3; removing b leaves index 2, equal
		// to the new size. A child not in the list leaves the index unchanged.
		int index = childViews.indexOf(child);
		if (index >= 0 && index < nextChildAddViewIndex) {
			nextChildAddViewIndex--;
		}
		childViews.remove(child);
		child.superView = null;
	}

	/**
	 * 設置控制項內部的子元素對齊方式的參數值
	 * @param align，對齊方式定義值。例如，superView.setAlign("linear:right");
	 */

	public void setAlign(String align) {
		// null copies both the type and the option bits from superView, or changes nothing if
		// there is none. "type:options" takes the type text as is and parses '|'-separated
		// options, e.g. "linear:right|vcenter". A bare relative, linear or flow sets the type,
		// while any other bare word keeps the previous type. Both bare forms reset alignOption to
		// 0.
		if (align == null) {
			if (superView != null) {
				alignType = superView.alignType;
				alignOption = superView.alignOption;
			}
		} else {
			int offset = align.indexOf(':');
			if (offset != -1) {
				alignType = align.substring(0, offset);
				parseAlignOptions(align.substring(offset + 1).split("\\|"));
			} else {
				if (align.equals("relative")) {
					alignType = "relative";
				} else if (align.equals("linear")) {
					alignType = "linear";
				} else if (align.equals("flow")) {
					alignType = "flow";
				}
				alignOption = 0;
			}
		}
	}

	public void setAlignType(String type) {
		alignType = type;
	}

	/**
	 * 設置控制項自適應內容尺吋
	 */
	public void setAutoContentSize() {
		// Does nothing until a layout has been set. Width and height strings are entries 2 and 3,
		// or 0 and 1 for a two-value layout; either one containing auto triggers the resize.
		if (layoutValue == null) {
			return;
		}
		int guiOffset = 2;
		if (layoutValues.length == 2) {
			guiOffset = 0;
		}
		boolean needResetWidth;
		boolean needResetHeight;
		needResetWidth = layoutValues[guiOffset].contains("auto");

		needResetHeight = layoutValues[guiOffset + 1].contains("auto");

		if (needResetWidth || needResetHeight) {
			float guiResultWidth = 0;
			float guiResultHeight = 0;

			int size = childViews.size();
			CallContext callContext = new CallContext((MOMLUIFrameLayout) this);

			// Without children the current size is written back through setMOMLWidth and
			// setMOMLHeight.
			if (size <= 0) {
				guiResultWidth = getMOMLWidth(callContext);
				guiResultHeight = getMOMLHeight(callContext);
			}
			for (int i = 0; i < size; i++) {
				MOMLUIFrameLayout gui = (MOMLUIFrameLayout) childViews.get(i);
				CallContext context = new CallContext(gui);
				float width, height;
				width = gui.getMOMLLeft(context) + gui.getMOMLWidth(context);
				height = gui.getMOMLTop(context) + gui.getMOMLHeight(context);
				// Only children with a non-negative position that fit inside this element's
				// current size count. The result is the largest right and bottom edge among them:
				// children ending at 80 and 120 within a width of 100 give 80. If none fit, the
				// size becomes 0.
				if (0 <= gui.getMOMLLeft(context) && 0 <= gui.getMOMLTop(context) && getMOMLWidth(callContext) >= width && getMOMLHeight(callContext) >= height) {
					guiResultWidth = (width > guiResultWidth) ? width : guiResultWidth;
					guiResultHeight = (height > guiResultHeight) ? height : guiResultHeight;
				}
			}
			if (needResetWidth)
				((MOMLUIFrameLayout)this).setMOMLWidth(guiResultWidth);
			if (needResetHeight)
				((MOMLUIFrameLayout)this).setMOMLHeight(guiResultHeight);
		}

	}

	/**
	 * 設置預設的版面排列值
	 * @param defaultLayout 排列值字串, 格式為 [type:]L,T,W,H, 例如 {prev.right},0,500,500
	 */
	public void setDefaultLayout(String defaultLayout) {
		// Splits at the first ':' into layout type and values: "linear:auto,40" gives type linear
		// with values auto and 40. Without a prefix, or with null, the type comes from
		// getRealLayoutType. With null, the previously stored layoutValue is kept, and
		// defaultLayoutValue fills it in if it is empty.
		if (defaultLayout != null) {
			int openPos = defaultLayout.indexOf(':');
			if (openPos == -1) {
				layoutType = getRealLayoutType();
				layoutValue = defaultLayout;
			} else {
				layoutType = defaultLayout.substring(0, openPos);
				layoutValue = defaultLayout.substring(openPos + 1, defaultLayout.length());
			}
		} else {
			layoutType = getRealLayoutType();
		}

		layoutValue = defaultLayoutValue(layoutValue, layoutType);
		layoutValues = layoutValue.split(",");

		// Values are trimmed here, unlike in setLayoutValue.
		for (int i = 0; i < layoutValues.length; i++) {
			layoutValues[i] = layoutValues[i].trim();
		}
	}

	/**
	 * 設定旗標值
	 * @param index 要設值的索引位值 - left: 0, top: 1, width: 2, height: 3
	 * @param value 要設的值
	 */
	public void setDirtyFlag(int index, boolean value) {
		dirtyFlags[index] = value;
	}

	/**
	 * 設定旗標範圍的值
	 * @param fromIdx 設值的起始索引位值
	 * @param toIdx 設值的結束索引位值
	 * @param flag 值
	 */
	public void setDirtyFlagWithRange(int fromIdx, int toIdx, boolean flag) {
		// Both ends are inclusive; indexes must lie within 0..3.
		for (int i = fromIdx; i <= toIdx; i++) {
			setDirtyFlag(i, flag);
		}
	}

	/**
	 * 設置外邊界值
	 * @param layoutMargins - LTRB e.g. "10,10,10,10"
	 */
	public void setLayoutMargin(String layoutMargins) {
		// Each entry is resolved with its position as the edge index. A null split leaves the
		// stored values and text unchanged. An unparsable entry makes parseFloat throw after
		// earlier entries have already been stored.
		String inputtedMargins[] = MOMLMisc.splitMargins(layoutMargins);
		if (inputtedMargins != null) {
			int len = inputtedMargins.length;
			for (int i=0; i < len; i++) {
				String value = LayoutValueResolver.resolveNumber(inputtedMargins[i], (MOMLUIFrameLayout) this, i);
				layoutMarginValues[i] = Float.parseFloat(value);
			}
			layoutMarginsText = layoutMargins;
		}
	}

	/**
	 * 設置佈局的 Layout value
	 * @param value 要設值
	 */
	public void setLayoutValue(String value) {
		// Entries are not trimmed here and the layout type is left unchanged.
		layoutValue = value;
		layoutValues = layoutValue.split(",");
	}

	/**
	 * 設置佈局的 Layout value
	 * @param index 要設值的索引位值 - 若為相對排列, left: 0, top: 1, width: 2, height: 3; 若為其他排列, width: 0, height: 1
	 * @param value 要設的值
	 */
	public void setLayoutValueStr(int index, String value) {
		// Non-relative layouts store no left or top, so writes to index 0 or 1 are dropped.
		if (LayoutTypeNames.names[LayoutType.RELATIVE.ordinal()].equals(getRealLayoutType())) {
			layoutValues[index] = value;
		} else if (index >= 2) {
			layoutValues[index - 2] = value;
		}
	}

	/**
	 *  設置控制項的高度
	 * @param height 垂直長度實際值
	 */

	public void setMOMLHeight(float height) {
		// Ignored until layout params exist. The adjusted value is stored in control units, and
		// momlRect gets it divided by the parent height ratio. Example without a resize rule:
		// height 100 at ratio 1.5 stores 150 and 100.
		if (getLayoutParams() != null) {
			float ratioHeight = adjustSize(height, 3);
			momlRect[3] = ratioHeight / getParentHeightRatio();
			ctrlLayoutValues[3] = ratioHeight;
		}
	}

	/**
	 *  設置控制項左向座標值
	 * @param left 由左向起算的長度實際值
	 */
	public void setMOMLLeft(float left) {
		if (getLayoutParams() != null) {

			// Same pattern as setMOMLHeight, with index 0 and the width ratio.
			float ratioLeft = adjustSize(left, 0);

			momlRect[0] = ratioLeft / getParentWidthRatio();
			ctrlLayoutValues[0] = ratioLeft;

		}
	}

	/**
	 *  設置控制項上向座標值
	 * @param top 由上向起算的長度實際值
	 */

	public void setMOMLTop(float top) {
		if (getLayoutParams() != null) {
			// Same pattern as setMOMLHeight, with index 1.
			float ratioTop = adjustSize(top, 1);
			momlRect[1] = ratioTop / getParentHeightRatio();
			ctrlLayoutValues[1] = ratioTop;
		}
	}

	/**
	 * 設置控制項的寬度
	 * @param width 水平長度實際值
	 */
	public void setMOMLWidth(float width) {
		if (getLayoutParams() != null) {
			// Same pattern as setMOMLHeight, with index 2 and the width ratio.
			float ratioWidth = adjustSize(width, 2);
			momlRect[2] = ratioWidth/ getParentWidthRatio();
			ctrlLayoutValues[2] = ratioWidth;

		}
	}

	/**
	 * 設置內邊界參數
	 * @param padding 邊界參數表示法，請參考 {@link MOMLMisc#splitPaddings(String)} 的說明。
	 */
	public void setMomlPadding(String padding) {
		// null and auto keep the current padding; the split must yield exactly four values,
		// otherwise nothing changes.
		if (padding == null || padding.equals("auto"))
			return;
		String[] paddings = MOMLMisc.splitPaddings(padding);
		if (paddings == null || paddings.length != 4)
			return;
		String elementName = uiElement.getName();
		boolean isContainer = elementName.equals("WINDOW") || elementName.equals("CONTAINER") || elementName.equals("POPUP");
		float left = parseLayoutFloat(paddings[0], Edge.LEFT.ordinal());
		float top = parseLayoutFloat(paddings[1], Edge.TOP.ordinal());
		float right = parseLayoutFloat(paddings[2], Edge.RIGHT.ordinal());
		float bottom = parseLayoutFloat(paddings[3], Edge.BOTTOM.ordinal());

		View target = getCtrlView();
		// WINDOW, CONTAINER and POPUP keep padding in design units for their children's
		// momlUpdateLayout. Other elements apply it to their inner view in pixels: left 10 at
		// width ratio 1.5 becomes 15. Without an inner view nothing is applied.
		if (isContainer) {
			layoutPaddings[0] = left;
			layoutPaddings[1] = top;
			layoutPaddings[2] = right;
			layoutPaddings[3] = bottom;
		} else if (target != null) {
			target.setPadding((int)(left * getTypeRatio(0)), (int)(top * getTypeRatio(1)), (int)(right * getTypeRatio(2)), (int)(bottom * getTypeRatio(3)));
		}
	}

	/** 設置該控制項的可視性; visible, invisible, gone */
	public void setMomlVisibility(String visibility) {
		if (visibility != null) {
			// Accepts visible, true or 1, and records a POPUP in history each time it is made
			// visible; unknown strings leave visibility unchanged.
			if (visibility.equals("visible") || visibility.equals("true") || visibility.equals("1")) {
				recordPopupAction();
				this.setVisibility(this.VISIBLE);
			} else if (visibility.equals("invisible") || visibility.equals("false") || visibility.equals("0")) {
				this.setVisibility(this.INVISIBLE);
			} else if (visibility.equals("gone")) {
				this.setVisibility(this.GONE);
			}
		}
	}

	/**
	 * 設定下一個子元素的加入索引值。
	 * @param value 下一個子元素的加入索引值。
	 */
	public void setNextChildAddViewIndex(int value) {
		nextChildAddViewIndex = value;
	}

	public void setOrgWidth(float value) {
		orgSize[0] = value;
	}

	public void setOrgHeight(float value) {
		orgSize[1] = value;
	}

	/**
	 * 設定父資料來源的資訊, 並套用到所有子元素。
	 * @param documentElementId 父資料來源的 ID
	 * @param index 父資料來源中的位置
	 */
	public void setParentDataSourceInfo(String documentElementId, int index) {
		// Gives this element and every descendant reached through childViews the same source id
		// and position.
		parentDataSourceId = documentElementId;
		parentDataSourcePos = index;

		int size = childViews.size();
		for (int i = 0; i < size; i++) {
			((MOMLUIFrameLayout) childViews.get(i)).setParentDataSourceInfo(documentElementId, index);
		}
	}

	/**
	 * 設置 reSize 參數
	 * @param resize - resize value, "left|right|bottom|fill" 或以 ',' 分割的百分比值
	 */
	public void setResize(String resize) {
		// null keeps any earlier rule; keyword forms become four percentages through
		// normalizeResize before the split.
		if (resize != null) {
			reSize = normalizeResize(resize);
			resizeValues = reSize.split(",");
		}
	}

	/**
	 * 設置文件定義的解析度
	 * @param resolution
	 */
	public void setResolution(String resolution) {

	}
}
