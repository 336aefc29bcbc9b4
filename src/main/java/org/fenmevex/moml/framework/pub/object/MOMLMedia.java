/*
 * Serves the "media" script API: imageList, audioList and videoList each call listMedia with a
 * fixed type string. listMedia builds a new MediaListProvider on the window context for every call
 * and returns its getList text unchanged. getObjectApiInfo registers the three names once, each
 * with one argument.
 */
package org.fenmevex.moml.framework.pub.object;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.MediaListProvider;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class MOMLMedia extends DeviceBase {
    
    public static final String CLASS_NAME = MOMLMedia.class.getName();
    
    
    /**
     * object api 정보
     */
    public static ObjectApiInfo objApiInfo = null;
    
    /**
     * 생성자
     * @param momlContext moml context
     */
    public MOMLMedia(MOMLContext momlContext) {
        super(momlContext);
    }
    
    private String listMedia(String type) {
        String list = "";
        // No provider is kept between calls; each request builds one from the current window
        // context.
        MediaListProvider dm = new MediaListProvider(getWindowContext());
        
        list = dm.getList(type);
        
        return list;
    }
    
    
    /**
     * ObjectApiInfo 를 resurn 한다.
     *  
     */
    public static ObjectApiInfo getObjectApiInfo() {
        if (objApiInfo == null) {
            objApiInfo = ObjectApiInfo.createObjectApiInfo("media",  //api 이름
                    "1.1.0.dev",
                    "1.1.0",
                    "",
                    MOMLMedia.class.getSuperclass());
            
            objApiInfo.registerMethod("imageList", null, 1, "1.1.0.dev", "1.1.0", "");
            objApiInfo.registerMethod("audioList", null, 1, "1.1.0.dev", "1.1.0", "");
            objApiInfo.registerMethod("videoList", null, 1, "1.1.0.dev", "1.1.0", "");
        }
        return objApiInfo;
    }
    
    public String audioList(String option) {
        // Each public method passes its own fixed type, "audio" here and "image" or "video" in the
        // others.
        return listMedia("audio");
    }
    
    

    @Override
    public String getDefaultName() {
        return "media";
    }
    
    public String imageList(String option) {
        return listMedia("image");
    }
    
    public String videoList(String option) {
        return listMedia("video");
    }
}
