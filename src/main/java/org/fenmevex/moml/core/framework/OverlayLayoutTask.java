/*
 * Places overlay containers on a webview, handling one layout request at a time for a script
 * object. Callers store the request with configure, which returns this task, and then run it. run
 * either reuses the OverlayInfo the controller holds under the name or builds a new one with
 * createOverlay, and both paths end in the controller's applyLayout. All shared state it changes
 * is reached through controllerOf(scriptObject): the host container's childViews, the created and
 * attached overlay lists, and the webview's children. The fields keep the last request, so running
 * the task again repeats it.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import org.fenmevex.moml.framework.core.MOMLElement;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.webkit.pub.ui.MOMLUIAgateWebView;
import org.fenmevex.moml.webkit.ui.MOMLWebViewOverlayController;

/**
 * Creates or updates an overlay for a layout request.
 *
 * <p>Nothing happens without a container id. If an overlay with the given name
 * already exists, its layout geometry is updated and, if it is detached and still
 * belongs to the current URL, it is re-attached to the webview. Otherwise the
 * overlay's element is looked up by name, then by class, and a new container
 * holding it is created, registered with the controller and added to the webview.
 */
public final class OverlayLayoutTask implements Runnable
{
    /**
     * Requested geometry from configure. It is copied into the OverlayInfo, and createOverlay also
     * uses width and height for the default element layout and the container size.
     */
    private int width;

    private int height;

    private int left;

    private int top;

    /**
     * Name under which the overlay is looked up, both in the controller and in the element store's
     * named elements.
     */
    private String overlayName;

    /**
     * Id given to a newly built container; run does nothing while it is null.
     */
    private String containerId;

    /**
     * Class attribute value for the fallback element lookup, used when nothing is stored under
     * overlayName.
     */
    private String className;

    private MOMLWebViewOverlayController.OverlayLayoutScriptObject scriptObject;

    /**
     * Returns the first node in list order whose class attribute equals className, or null for an
     * empty list or no match. Each entry must be an ElementHolder, and a null className throws
     * NullPointerException at the first entry.
     */
    private static DocumentNode findNodeByClass(ArrayList vec, String className)
    {
        for (Iterator i = vec.iterator(); i.hasNext();)
        {
            DocumentNode xmlNode = ((ElementHolder) i.next()).node;

            if (className.equals(xmlNode.getAttrValue(MOMLUIAgateWebView.ATTR_CLASS)))
            {
                return xmlNode;
            }
        }

        return null;
    }

    /**
     * Wraps the node's children in a new CONTAINER node and builds its view in the host
     * container's context. The result is then registered in order: with the host's childViews, the
     * created list, the webview and the attached list. The node must have at least one child, and
     * the first child must be a MOMLElement, because get(0) and the cast are unchecked.
     */
    private OverlayInfo createOverlay(DocumentNode documentNode)
    {
        View view = new View(MOMLWebViewOverlayController.webViewOf(
                MOMLWebViewOverlayController.OverlayLayoutScriptObject.controllerOf(scriptObject)).getContext());

        view.setBackgroundColor(Color.argb(80,
                MOMLWebViewOverlayController.OverlayLayoutScriptObject.overlayColorComponent(),
                MOMLWebViewOverlayController.OverlayLayoutScriptObject.overlayColorComponent(),
                MOMLWebViewOverlayController.OverlayLayoutScriptObject.overlayColorComponent()));

        ArrayList childVec = documentNode.getChilds();

        MOMLElement e = (MOMLElement) childVec.get(0);

        // An element without its own layout is sized to fill the overlay; for example, width 320
        // and height 200 give "0,0,320,200". isOverlayFillSizeLayout marks that this layout was
        // added here.
        if (e.getAttrValue("layout") == null)
        {
            e.addAttr("layout", "0,0," + width + "," + height);

            e.addAttr("isOverlayFillSizeLayout", "true");
        }

        DocumentNode containerNode = new DocumentNode();

        // The container is given the source node's child list, so the first child's layout change
        // above applies inside the new container.
        containerNode.setChilds(childVec);

        containerNode.setName("CONTAINER");

        String id = containerId;

        // The layout added next divides width and height by the parent container's width and
        // height ratios. For example, width 300 with a width ratio of 2 gives a container width of
        // 150.
        containerNode.addAttr("id", id);

        // Normalize the size by the parent container's ratios
        containerNode.addAttr("layout", "0,0,"
                + width
                / MOMLWebViewOverlayController.hostContainerOf(
                        MOMLWebViewOverlayController.OverlayLayoutScriptObject.controllerOf(scriptObject))
                        .getParentContainer().getWidthRatio()
                + ","
                + height
                / MOMLWebViewOverlayController.hostContainerOf(
                        MOMLWebViewOverlayController.OverlayLayoutScriptObject.controllerOf(scriptObject))
                        .getParentContainer().getHeightRatio());

        containerNode.addAttr("align", "relative:");

        containerNode.setDocumentId(documentNode.getDocumentId());

        // The cast requires the CONTAINER node to build a MOMLUIContainer; any other view type
        // throws ClassCastException here.
        MOMLUIContainer loadedContainer = (MOMLUIContainer) containerNode.createView(
                MOMLWebViewOverlayController.hostContainerOf(
                        MOMLWebViewOverlayController.OverlayLayoutScriptObject.controllerOf(scriptObject))
                        .getMomlContext(), null);

        loadedContainer.setDefaultLayout(loadedContainer.uiElement.getAttrValue("layout"));

        // Setting superView and adding to childViews makes the host container the logical parent,
        // while the view itself goes into the webview further down.
        loadedContainer.superView = MOMLWebViewOverlayController.hostContainerOf(
                MOMLWebViewOverlayController.OverlayLayoutScriptObject.controllerOf(scriptObject));

        MOMLWebViewOverlayController.hostContainerOf(
                MOMLWebViewOverlayController.OverlayLayoutScriptObject.controllerOf(scriptObject)).childViews
                .add(loadedContainer);

        // The overlay records the controller's current URL, so run later re-attaches it only while
        // that URL is still current.
        OverlayInfo overlayInfo = new OverlayInfo(
                MOMLWebViewOverlayController.OverlayLayoutScriptObject.controllerOf(scriptObject), overlayName,
                loadedContainer, left, top, width, height,
                MOMLWebViewOverlayController.currentUrlOf(
                        MOMLWebViewOverlayController.OverlayLayoutScriptObject.controllerOf(scriptObject)));

        MOMLWebViewOverlayController.createdOverlaysOf(
                MOMLWebViewOverlayController.OverlayLayoutScriptObject.controllerOf(scriptObject)).add(
                overlayInfo);

        MOMLWebViewOverlayController.webViewOf(
                MOMLWebViewOverlayController.OverlayLayoutScriptObject.controllerOf(scriptObject)).addView(
                loadedContainer);

        MOMLWebViewOverlayController.attachedOverlaysOf(
                MOMLWebViewOverlayController.OverlayLayoutScriptObject.controllerOf(scriptObject)).add(
                overlayInfo);

        // Layout attributes and child elements are applied only when the built container is also a
        // BaseControl.
        if (loadedContainer instanceof BaseControl)
        {
            loadedContainer.setLayoutAttrs(containerNode.getAttributes());

            loadedContainer.updateLayoutMOMLAttribute();

            loadedContainer.setChildElement(containerNode,
                    null, -1);
        }

        loadedContainer.setLoadedFromFile(true);

        return overlayInfo;
    }

    public OverlayLayoutTask(
            MOMLWebViewOverlayController.OverlayLayoutScriptObject scriptObject)
    {
        this.scriptObject = scriptObject;
    }

    @Override
    public void run()
    {
        if (containerId == null)
        {
            return;
        }

        OverlayInfo overlayInfo = MOMLWebViewOverlayController.OverlayLayoutScriptObject
                .controllerOf(scriptObject).findOverlay(overlayName);

        if (overlayInfo == null)
        {
            // First, look up the element by overlay name
            ElementHolder e = ((ElementHolder) MOMLWebViewOverlayController.OverlayLayoutScriptObject
                    .elementStoreOf(scriptObject).namedElements().get(overlayName));

            // A name entry whose node is null is treated like a missing entry, so the class lookup
            // still runs.
            DocumentNode documentNode = e != null ? e.node : null;

            // Then, by class among the element list
            if (documentNode == null)
            {
                documentNode = findNodeByClass(MOMLWebViewOverlayController.OverlayLayoutScriptObject
                        .elementStoreOf(scriptObject).elementList(), className);
            }

            // If both are not found, then do nothing
            if (documentNode != null)
            {
                overlayInfo = createOverlay(documentNode);

                // A newly built overlay gets its layout applied immediately, using the geometry
                // copied into it by createOverlay.
                MOMLWebViewOverlayController.applyLayout(
                        MOMLWebViewOverlayController.OverlayLayoutScriptObject
                                .controllerOf(scriptObject), overlayInfo);
            }
        }
        else
        {
            // Re-attaching needs both conditions: the view is not a child of the webview
            // (indexOfChild gives -1), and the overlay was created for the URL that is current
            // now. A detached overlay from another page stays detached but still gets its geometry
            // updated below.
            if (MOMLWebViewOverlayController.webViewOf(
                    MOMLWebViewOverlayController.OverlayLayoutScriptObject
                            .controllerOf(scriptObject)).indexOfChild(overlayInfo.view) == -1
                    && MOMLWebViewOverlayController.currentUrlOf(
                            MOMLWebViewOverlayController.OverlayLayoutScriptObject
                                    .controllerOf(scriptObject)).equals(overlayInfo.url))
            {
                MOMLUIContainer loadedContainer = (MOMLUIContainer) overlayInfo.view;

                MOMLUIFrameLayout parentView = loadedContainer.getParentView();

                // If the view still sits inside a MOMLUIContainer, it is taken out and placed back
                // under the host container; otherwise the overlay is added to the attached list
                // again.
                if (parentView instanceof MOMLUIContainer)
                {
                    parentView.removeView(loadedContainer);

                    loadedContainer.superView = MOMLWebViewOverlayController
                            .hostContainerOf(MOMLWebViewOverlayController.OverlayLayoutScriptObject
                                    .controllerOf(scriptObject));

                    MOMLWebViewOverlayController.hostContainerOf(
                            MOMLWebViewOverlayController.OverlayLayoutScriptObject
                                    .controllerOf(scriptObject)).childViews.add(loadedContainer);
                }
                else
                {
                    MOMLWebViewOverlayController.attachedOverlaysOf(
                            MOMLWebViewOverlayController.OverlayLayoutScriptObject
                                    .controllerOf(scriptObject)).add(overlayInfo);
                }

                // In both branches the view is then added back to the webview.
                MOMLWebViewOverlayController.webViewOf(
                        MOMLWebViewOverlayController.OverlayLayoutScriptObject
                                .controllerOf(scriptObject)).addView(overlayInfo.view);
            }

            // Updates the last specified layout
            overlayInfo.left = left;

            overlayInfo.top = top;

            overlayInfo.width = width;

            overlayInfo.height = height;

            // Runs for every existing overlay with this name, attached or not, so a stored overlay
            // always holds the latest requested geometry.
            MOMLWebViewOverlayController.applyLayout(
                    MOMLWebViewOverlayController.OverlayLayoutScriptObject.controllerOf(scriptObject), overlayInfo);
        }
    }

    /**
     * Stores one layout request and returns this task so it can be passed on directly. Calling
     * configure again before a pending run executes changes what that run does.
     */
    public Runnable configure(String overlayName, String containerId,
            String className, int left, int top, int width, int height)
    {
        this.overlayName = overlayName;

        this.containerId = containerId;

        this.className = className;

        this.left = left;

        this.top = top;

        this.width = width;

        this.height = height;

        return this;
    }

}
