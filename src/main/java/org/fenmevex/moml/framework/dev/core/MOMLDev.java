/*
 * Registers the WallPaperManager and Image classes from the pub.object package with the object
 * manager of the context that owns the given view, so the view must already have a context.
 */
package org.fenmevex.moml.framework.dev.core;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.MOMLView;

public class MOMLDev
{
    public static void init(MOMLView momlView)
    {
        MOMLContext momlContext = MOMLContextManager.getInstance().findMomlContext(momlView);
        String id;
        String objectPackage = "org.fenmevex.moml.framework.pub.object.";
        id = "WallPaperManager";
        momlContext.getObjectManager().registerBaseObjectClass(null, objectPackage + id);
        id = "Image";
        momlContext.getObjectManager().registerBaseObjectClass(null, objectPackage + id);
    }
}// end MOMLDev class
