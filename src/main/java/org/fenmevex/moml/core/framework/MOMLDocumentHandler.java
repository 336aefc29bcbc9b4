/*
 * Builds a container's content from one MOML document as SAX events arrive. startElement and
 * endElement track the nesting depth and section flags to route each element: FUNCTION bodies go
 * into a FunctionList, other function items into the INIT or main ScriptBlock, DATASOURCE and
 * STRING/STRINGS into lists, THEME attributes into named ThemeSets, and elements of an active
 * UILAYOUT into DocumentNode trees per orientation. At endDocument the collected parts are
 * attached to the layout as a MOMLUIContainer, the INIT script runs and data sources are loaded.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.StringTokenizer;

import org.fenmevex.moml.framework.core.MOMLElement;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.DownLoadNativeListener;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLFuncManager;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * MOML 문서를 읽어 UI 레이아웃, 함수, 테마, 문자열 리소스, 데이터 소스를 컨테이너에 설정하는 SAX 핸들러
 *
 */
public final class MOMLDocumentHandler extends DefaultHandler {
	private MOMLContext context;
	private MOMLUIFrameLayout layout;
	private String filePath;
	private CallContext callContext;
	private DownLoadNativeListener downloadListener;

	private String functionId;
	private FunctionList functions;
	private FunctionDefinition currentFunction;
	private HashMap themeMap;
	private ThemeSet currentThemes;
	private String themesName;
	private String themeName;
	
	private Locator locator;
	
	private int elementIndex;
	/**
	 * Static, so each constructed handler takes the next number as its documentId; the first
	 * handler gets 1.
	 */
	private static int documentCounter = 0;
	private int documentId;
	private ScriptBlock mainScript, initScript;
	
	/**
	 * Each of these flags is set by a start tag at depth 2. The list and item flags are cleared
	 * when an element at depth 2 closes, and inThemes when THEMES closes.
	 */
	private boolean inFunctionList;
	private boolean inFunctionItem;
	private boolean inDataSourceList;
	private boolean inThemes;
	
	// UILAYOUT과 자식 element를 임시 저장하는 stack
	private int topDepth = 0;
	/**
	 * Depth of the current element, raised before any check in startElement, so the MOML root is 1
	 * and top-level sections are 2.
	 */
	private int elementDepth = 0;
	/**
	 * elementStack holds the open DocumentNodes of the current UILAYOUT. groupStack holds the open
	 * ElementNodes inside function content.
	 */
	private Stack elementStack = new Stack();
	private Stack groupStack = new Stack();
	/**
	 * Replaced with a new list at each UILAYOUT start; it receives that layout's nodes at topDepth
	 * 1.
	 */
	private ArrayList topElements = null;
	private ArrayList stringRes = null;
	private ArrayList dataSources = null;
	private boolean active;
	private boolean layoutActive = false;
	private String osName = null, portraitFile = null, landscapeFile = null;
	private String orientationHandler = null;
	/**
	 * Created at the first UILAYOUT and reused, so entries from every active UILAYOUT in the
	 * document end up in one manager.
	 */
	private OrientationManager2 uiLayouts = null;
	private DataSourceManager dataSourceManager = null;

	public MOMLDocumentHandler(MOMLContext context, CallContext callContext, MOMLUIFrameLayout layout, 
			String filePath, DownLoadNativeListener listener) {
		super();
		active = true;
		this.context = context;
		this.layout = layout;
		this.filePath = filePath;
		// The counter is shared by all instances; this instance keeps its own number for tagging
		// every node it creates.
		documentId = ++documentCounter;
		this.context.getFuncManager().setRelativePath(filePath);
		this.callContext = callContext;
		this.downloadListener = listener;
	}

	@Override
	public final void startDocument() throws SAXException {
		super.startDocument();
		if (!active) {
		}
	}

	@Override
	public final void endDocument() throws SAXException {
		super.endDocument();
		if (!active) {

		} else {
			attachToContainer();
		}
	}

	/**
	 * The layout must be a MOMLUIContainer, or the cast throws ClassCastException. The source
	 * position recorded comes from the locator at document end. mainScript, functions and
	 * stringRes are handed over as they are and stay null if the document had none.
	 */
	private void attachToContainer() {
		MOMLUIContainer cont = (MOMLUIContainer) layout;
		cont.setLoadedFromFile(true);
		if(uiLayouts != null) {
			uiLayouts.normalizeEntries();
			cont.setUI(uiLayouts);
		}
		cont.uiElement.setDocumentId(this.documentId);
		cont.uiElement.setSrcFileInfo(this.filePath, locator.getLineNumber(), locator.getColumnNumber());
		cont.setUiFunctionCallManager(mainScript);
		cont.setFunctions(functions);
		cont.setStringRes(stringRes);
		
		// INIT runs after functions and strings are set on the container and before data sources
		// load, with a call context bound to the container itself.
		if (initScript != null) {
			initScript.bindContext(new CallContext(cont, cont, true));
			initScript.run();
		}

		loadDataSources(cont);
	}

	/**
	 * Runs on every end tag but acts only when an active UILAYOUT closes, registering topElements
	 * under orientation names. Example: with only portrait="p.xml" the entries are "portrait" with
	 * p.xml and "tmplandscape" with a null file. With neither attribute both tmp entries get null
	 * files. With both attributes four entries are added.
	 */
	private void addOrientationLayouts(String localName) {
		// add orientations to ui entries
		if(localName.equals("UILAYOUT") && layoutActive) {
			if(uiLayouts != null) {
				// Built at the layout's close, so THEMES sections that closed before it are
				// included.
				ArrayList themeLayers = buildThemeList();
				if(portraitFile == null && landscapeFile == null) {
					OrientationEntry entry0 = new OrientationEntry("tmpportrait",portraitFile,topElements,themeLayers);
					uiLayouts.addEntry(entry0);
					OrientationEntry entry1 = new OrientationEntry("tmplandscape",landscapeFile,topElements,themeLayers);
					uiLayouts.addEntry(entry1);
				}
				if(portraitFile != null) {
					OrientationEntry entry0 = new OrientationEntry("portrait",portraitFile,topElements,themeLayers);
					uiLayouts.addEntry(entry0);
					OrientationEntry entry1 = new OrientationEntry("tmplandscape",landscapeFile,topElements,themeLayers);
					uiLayouts.addEntry(entry1);
				}
				if(landscapeFile != null) {
					OrientationEntry entry0 = new OrientationEntry("landscape",landscapeFile,topElements,themeLayers);
					uiLayouts.addEntry(entry0);
					OrientationEntry entry1 = new OrientationEntry("tmpportrait",portraitFile,topElements,themeLayers);
					uiLayouts.addEntry(entry1);
				}
			}
			// Cleared for inactive layouts too, so elements after this UILAYOUT are not added as
			// layout nodes.
			layoutActive = false;
		}
	}

	/**
	 * topDepth counts nesting below the UILAYOUT, which itself is not added. A node at topDepth 1
	 * goes into topElements, and a deeper one becomes a child of the node on top of elementStack.
	 * endElement pops both when topDepth is above zero.
	 */
	private void addElementNode(String localName, Attributes attributes) {
		topDepth++;
		DocumentNode node = new DocumentNode();
		node.setName(localName);
		node.setElementIndex(elementIndex);
		node.setDocumentId(this.documentId);
		node.setSrcFileInfo(this.filePath, locator.getLineNumber(), locator.getColumnNumber());
		for(int i = 0; i < attributes.getLength(); i++) {
			node.addAttr(attributes.getLocalName(i),attributes.getValue(i));
		}
		if (topDepth == 1) {
			topElements.add(node);
		} else {
			((DocumentNode)elementStack.peek()).addElement(node);
		}	
		elementStack.push(node);
	}
	
	/**
	 * Each DATASOURCE src is evaluated as script; an item with an empty id or an empty evaluated
	 * URL is skipped. The DataSourceManager is created on the first usable item, and paths are
	 * resolved against the document's directory. If no item was registered, the listener is still
	 * called, with null.
	 */
	private void loadDataSources(MOMLUIContainer cont) {
		if (cont != null) {
			int count, i;

			/// <DataSource> 항목이 있으면 읽어들임
			if (dataSources != null) {
				count = dataSources.size();

				String id;
				String src;
				for (i = 0; i < count; i++) {
					MOMLElement item = (MOMLElement) dataSources.get(i);
					id = item.getAttrValue("id");
					src = item.getAttrValue("src");
					// Evaluated in the document's container, as INIT is: the requester's call context
					// is null for a page loaded into root, and objects need a context to resolve paths.
					String url = new AgateScriptBridge(context, new CallContext(cont, cont, true)).evaluate(src);

					if (id != null && id.length() != 0) {
						if (url != null && url.length() != 0) {
							if (dataSourceManager == null) {
								dataSourceManager = new DataSourceManager(context);
								dataSourceManager.addDataSourceManager();
							}
							dataSourceManager.addDataSourceItem(dataSourceManager.managerId, id , MOMLMisc.getDirectoryPath(filePath), url);
						}
					}
				}
			}
			if (dataSourceManager != null) {
				dataSourceManager.loadAllDataSource(cont, downloadListener);
			} else {
				downloadListener.downloadedDataSourcesNative(cont, null);
			}
		}
	}

	/**
	 * Returns null when neither a theme attribute nor any THEMES was seen. Otherwise layers follow
	 * the tokens of "__default_theme" plus the "|"-separated theme attribute. Example:
	 * theme="dark|t.xml" gives __default_theme, dark and t.xml; names containing ".xml" load as
	 * files, others come from themeMap, and unknown names are dropped. Each layer receives the
	 * list built so far.
	 */
	private ArrayList buildThemeList() {
		if(themeName == null && (themeMap == null || themeMap.size() == 0)) {
			return null;
		}
		String realThemeName = themeName != null ? "__default_theme|" + themeName : "__default_theme";
		
		StringTokenizer st = new StringTokenizer(realThemeName,"|");
		ArrayList themeLayers = new ArrayList();

		while(st.hasMoreTokens()) {
			ThemeLayer layer = null;
			String itemName = st.nextToken();
			if(itemName.contains(".xml")) {
				layer = loadThemeFile(themeLayers,itemName);
			} else if(themeMap != null) {
				ThemeSet set = (ThemeSet)themeMap.get(itemName);
				if(set != null) {
					layer = new ThemeLayer(themeLayers,set,context);
				}
			}
			if(layer != null) themeLayers.add(layer);
		}				
		
		return themeLayers;
	}
	
	private ThemeLayer loadThemeFile(ArrayList themeLayers, String itemName) {
		// load a theme file relative to the document path
		if(itemName != null) {
			// Theme files are loaded with the requester's call context, not the container's,
			// relative to the document's directory.
			AgateScriptBridge bridge = new AgateScriptBridge(context,callContext);
			String fullpath = MOMLMisc.getDirectoryPath(filePath);
			ThemeSet set = bridge.loadThemeSet(fullpath,itemName);
			if(set != null) {
				return new ThemeLayer(themeLayers,set,context);
			}
		}
		return null;
	}
	
	@Override
	public final void endElement(String uri, String localName, String qName) {
		if (active) {
			// A FUNCTION closes at the depth where it opened, 2 or 3 inside FUNCTIONLIST, because
			// elementDepth is not yet lowered here. A function with an empty name is dropped.
			if (currentFunction != null
					&& ((this.elementDepth == 2) || (this.inFunctionList && this.elementDepth == 3))
					&& localName.equals("FUNCTION")) {
				if (MOMLMisc.isNotEmpty(currentFunction.getName())) {
					functions.addFunction(currentFunction);
				}
				currentFunction = null;
			}

			// Pairs with the push in startElement for nodes under function content; the size check
			// avoids EmptyStackException when the closing element pushed nothing.
			if (currentFunction != null || inFunctionItem) {
				if (groupStack.size() > 0) {
					groupStack.pop();
				}
			}

			// Any close at depth 2 ends whichever of these sections was open; each flag is set
			// only by a depth-2 start tag.
			if (!localName.equals("MOML")) {
				if (this.elementDepth == 2 && this.inFunctionList) {
					this.inFunctionList = false;
				} else if (this.elementDepth == 2 && this.inFunctionItem) {
					this.inFunctionItem = false;
				} else if (this.elementDepth == 2 && this.inDataSourceList) {
					this.inDataSourceList = false;
				}
			}

			// The set is stored under its id only at the close, so a later THEMES with the same id
			// replaces the earlier one.
			if (inThemes && localName.equals("THEMES")) {
				inThemes = false;
				if(themesName != null) {
					if(themeMap == null) themeMap = new HashMap();
					themeMap.put(themesName,currentThemes);
				}
			}
			addOrientationLayouts(localName);
			this.elementDepth--;
			// topDepth is above zero only for nodes added inside an active UILAYOUT, so only their
			// closes pop elementStack.
			if (this.topDepth > 0) {
				this.topDepth--;
				this.elementStack.pop();
			}
		}
	}

	/**
	 * Every source position recorded later reads this locator, so the parser must supply it before
	 * the first element.
	 */
	@Override
	public final void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (active) {
			// Both counters grow before any check, so elementIndex numbers elements in document
			// order from 1, including ignored UI elements.
			this.elementDepth++;
			this.elementIndex++;

			if (localName.equals("MOML")) {
				attributes.getValue("version");
			} else if (this.elementDepth == 2 && localName.equals("DATASOURCELIST")) {
				this.inDataSourceList = true;
			} else if (elementDepth == 2 && localName.equals("FUNCTIONLIST")) {
				inFunctionList = true;
			} else {
				// A recognised function item name at depth 2 opens a function item. The element
				// then falls through and becomes a top node of the INIT or main script below.
				if (this.elementDepth == 2 && MOMLFuncManager.isValidFunctionItemName(localName)) {
					inFunctionItem = true;
				}

				// <UI> 태그는 무시함
				if (localName.equals("UI")) {
					// Returning here skips all handling, but endElement still lowers elementDepth,
					// which was already raised, so the depth stays balanced.
					return;
				}

				// FUNCTION counts only at depth 2 or directly inside FUNCTIONLIST. The
				// FunctionList is created on the first one and takes its position. The FUNCTION
				// element is not pushed on groupStack, so its children become the function's top
				// nodes.
				if (((inFunctionList && elementDepth == 3) || elementDepth == 2) && localName.equals("FUNCTION")) {
					if (functions == null) {
						functions = new FunctionList();
						functions.setName(localName);
						functions.setElementIndex(this.elementIndex);
						functions.setDocumentId(this.documentId);
						functions.setSrcFileInfo(this.filePath, locator.getLineNumber(), locator.getColumnNumber());
					}

					functionId = attributes.getValue("id");
					currentFunction = new FunctionDefinition(functionId);
					return;
				}

				if (inFunctionItem || currentFunction != null) {
					ElementNode node = new ElementNode();
					node.setName(localName);
					node.setElementIndex(this.elementIndex);
					node.setDocumentId(this.documentId);
					node.setSrcFileInfo(this.filePath, locator.getLineNumber(), locator.getColumnNumber());
					for (int i = 0; i < attributes.getLength(); i++) {
						node.addAttr(attributes.getLocalName(i), attributes.getValue(i));
					}

					// With an open group the node becomes a child of the innermost one. Otherwise
					// it is a top node of the current function or, inside a function item, of INIT
					// (for an INIT element) or the main script.
					if (groupStack.size() > 0) {
						((ElementNode) groupStack.lastElement()).addElement(node);
					} else if (currentFunction != null) {
						currentFunction.addNode(node);
					} else if (inFunctionItem) {
						if (localName.equals("INIT")) {
							if (initScript == null) {
								initScript = new ScriptBlock(context);
							}
							initScript.addNode(node);
						} else {
							if (mainScript == null) {
								mainScript = new ScriptBlock(context);
							}
							mainScript.addNode(node);
						}
					}

					// Every node is pushed, leaf or not, and endElement pops it.
					groupStack.push(node);
				} else if (((this.inDataSourceList && this.elementDepth == 3)
						|| this.elementDepth == 2) && localName.equals("DATASOURCE")) {

					// DATASOURCE is accepted at depth 2 or directly inside DATASOURCELIST; only
					// its attributes are kept here, and src is evaluated at document end.
					if (dataSources == null) {
						dataSources = new ArrayList();
					}

					MOMLElement item = new MOMLElement();
					item.setName(localName);
					item.setElementIndex(this.elementIndex);
					item.setDocumentId(this.documentId);
					item.setSrcFileInfo(this.filePath, locator.getLineNumber(), locator.getColumnNumber());
					for (int i = 0; i < attributes.getLength(); i++) {
						item.addAttr(attributes.getLocalName(i), attributes.getValue(i));
					}
					this.dataSources.add(item);
				} else if(elementDepth == 2 && localName.equals("THEMES")) {
					// A THEMES without id becomes the default set, which buildThemeList always
					// looks up first.
					themesName = attributes.getValue("id");
					if(themesName == null) themesName = "__default_theme";
					currentThemes = new ThemeSet();
					inThemes = true;
				} else if(inThemes && localName.equals("THEME")) {
					// currentThemes is not null here because inThemes is only set together with
					// it.
					currentThemes.setAttributes(attributes);
				} else if(localName.equals("UILAYOUT")) {

					// Each UILAYOUT starts a fresh topElements list and resets its orientation
					// fields, while uiLayouts collects entries from all of them.
					if(uiLayouts == null) uiLayouts = new OrientationManager2();
					topElements = new ArrayList();
					layoutActive = true;
					osName = null;
					portraitFile = null;
					landscapeFile = null;
					orientationHandler = null;
					osName = attributes.getValue("os");
					if(!MOMLMisc.isNotEmpty(osName)) osName = "default";
					// Only os "Android" or "default", compared ignoring case, stays active; a
					// missing or empty os counts as default. Other layouts are parsed but their
					// elements are not collected.
					if(!osName.equalsIgnoreCase("Android") && !osName.equalsIgnoreCase("default")) layoutActive = false;
					if(layoutActive) {
						String ifcond = attributes.getValue("condition");
						if(ifcond != null) {
							// Evaluated with the requester's call context; a result of "", "0" or
							// "false" turns the layout off.
							String value = AgateScriptBridge.evaluateCondition(this.callContext, ifcond);
							if (value.equals("") || value.equals("0") || value.equals("false")) {
								layoutActive = false;
							}
						}
					}
					// Files and theme are read even for an inactive layout, but
					// addOrientationLayouts uses them only when layoutActive is still set.
					if(attributes.getValue("portrait") != null) portraitFile = attributes.getValue("portrait");
					if(attributes.getValue("landscape") != null) landscapeFile = attributes.getValue("landscape");
					themeName = attributes.getValue("theme");
					if(attributes.getValue("onOrientationChanged") != null) 
						orientationHandler = attributes.getValue("onOrientationChanged");
				} else {
					// STRINGS and STRING at depth 2 or 3 are recorded whether or not a layout is
					// active; a depth-2 item goes to the top list.
					if ((elementDepth == 2 || elementDepth == 3)
							&& (localName.equals("STRINGS") || localName.equals("STRING"))) {
						if (stringRes == null) {
							stringRes = new ArrayList();
						}

						MOMLElement item = new MOMLElement();
						item.setName(localName);
						item.setElementIndex(this.elementIndex);
						item.setDocumentId(documentId);
						item.setSrcFileInfo(this.filePath, locator.getLineNumber(), locator.getColumnNumber());
						for (int i = 0; i < attributes.getLength(); i++) {
							item.addAttr(attributes.getLocalName(i), attributes
									.getValue(i));
						}
						if (elementDepth == 2) {
							stringRes.add(item);
						} else if (elementDepth == 3) {
							// A depth 3 STRING must follow a top level STRINGS, otherwise an error
							// is recorded. An empty stringRes also records the error.
							MOMLElement parent = stringRes.isEmpty() ? null : (MOMLElement) stringRes
									.get(stringRes.size() - 1);
							if (parent != null && parent.getName().equals("STRINGS")) {
								parent.addElement(item);
							} else {
								context.setError("xml.validation", null,
										"invalid parent", item.getFilePath() + "("
												+ item.getLineNumber() + ")");
							}
						}
					}

					// Elements that reach this point, STRING ones included, also join the layout
					// tree while a UILAYOUT is active.
					if(this.layoutActive) addElementNode(localName,attributes);				
				}
			}
		}
	}
}
