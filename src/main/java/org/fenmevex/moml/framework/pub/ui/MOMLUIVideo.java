/*
 * Plays the file named by the src attribute on a SurfaceView through a StatefulMediaPlayer, with a
 * caption WebView and a start button layered above it. Starting playback depends on three events
 * that may arrive in any order: surfaceCreated sets surfaceReady, onPrepared sets prepared, and
 * onVideoSizeChanged sets videoSizeKnown. play waits through pendingPlay until the surface exists,
 * then resets the player and calls prepareAsync; startPreparedPlayback runs once both prepared and
 * the size are known. stop clears these flags and drops the surface, so the next play repeats the
 * whole sequence. Captions are read from a SAMI or SRT file into timed CaptionEntry items, and
 * getCaptionAt turns a play position into the HTML shown in the WebView.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.VideoClickListener;
import org.fenmevex.moml.core.framework.CaptionLoaderRunnable;
import org.fenmevex.moml.core.framework.VideoInfoListener;
import org.fenmevex.moml.core.framework.ResizeRunnable;
import org.fenmevex.moml.core.framework.CaptionTimingRunnable;
import org.fenmevex.moml.core.framework.CaptionEntry;
import org.fenmevex.moml.core.framework.ButtonImages;
import org.fenmevex.moml.core.framework.StatefulMediaPlayer;
import org.fenmevex.moml.core.framework.PlayerState;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.object.File;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The video class which relates to the &lt;video&gt; tag. &lt;video&gt;
 * configures the video control.
 */
public class MOMLUIVideo extends BaseControl implements android.media.MediaPlayer.OnBufferingUpdateListener, android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener, android.media.MediaPlayer.OnPreparedListener, android.media.MediaPlayer.OnVideoSizeChangedListener, android.view.SurfaceHolder.Callback {
    
    /**
     * Built once by getObjectApiInfo and then shared by every instance; it stays null until that
     * method is first called.
     */
    public static ObjectApiInfo objApiInfo;
    
    /**
     * The object represents the list of VideoCaptions object.
     */
    private volatile ArrayList captions = new ArrayList();
    
    /**
     * The images of the control button.
     */
    private ButtonImages buttonImages;
    
    /**
     * The image view object which represents the button started playback.
     */
    private ImageView controlButton;
    
    /**
     * The video surface view object.
     */
    private SurfaceView surfaceView;
    
    /**
     * The object represents the holder of surface view.
     */
    private SurfaceHolder surfaceHolder;
    
    /**
     * The StatefulMediaPlayer object responsible for transmission of the
     * stated media file.
     */
    private StatefulMediaPlayer player = new StatefulMediaPlayer();
    
    /**
     * The video flag is triggered when the video size is known.
     */
    private boolean videoSizeKnown;
    
    /**
     * The prepared flag is triggered when the video is prepared.
     */
    private boolean prepared;
    
    /**
     * The surface ready flag is triggered when the video surface is ready.
     */
    private boolean surfaceReady;
    
    /**
     * Set when play is requested before the surface is ready.
     */
    private boolean pendingPlay;
    
    /**
     * Set when pause is requested while the video is still preparing.
     */
    private boolean pausedWhilePreparing;
    
    /**
     * The web view that shows the captions.
     */
    private WebView webView;
    
    /**
     * The object represents the thread function for the captions's processing.
     */
    public Thread captionThread;
    
    /**
     * Instantiates a new MOMLUIVideo with given parameters.
     *
     * @param momlContext
     *            the MOMLContext object represents the current MOMLContext.
     * @param uiElement
     *            the DocumentNode object represents MOML ui element.
     * @param superView
     *            the MOMLUIFrameLayout object. Parent view.
     */
    public MOMLUIVideo(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
        super(momlContext, superView, uiElement);
    }
    
    /**
     * Returns the default value of the given attribute.
     * 
     * @param attrName
     *            the name of the attribute.
     * @return the String object represents the default value of given object.
     */
    @Override
    protected final String getDefaultAttrValue(String attrName) {
        // Only caption, repeat and controls have defaults; any other name, such as src, captionSrc
        // or autoPlay, falls through to null.
        if (attrName.equals("caption"))
            return "true";
        else if (attrName.equals("repeat"))
            return "false";
        else if (attrName.equals("controls"))
            return "default";
        else
            return null;
    }
    
    /**
     * Returns the caption shown at the given time. Entries that share the
     * latest start time are joined with line breaks.
     */
    private String getCaptionAt(int offset) {
        // Scans every entry, so the list need not be sorted, and keeps the text of the entry with
        // the greatest time not after offset. Take entries (1000,"A"), (2000,"B"), (2000,"C"),
        // (3000,""). At offset 2500 the result goes "A", then "B", then "B<br/>C". At 3200 it ends
        // as "", and at 500 no entry qualifies, so the empty string is returned.
        int i = 0;
        CaptionEntry prevVc = null;
        String caption = "";
        ArrayList list = captions;
        while(i < list.size()) {
            CaptionEntry vc = (CaptionEntry)list.get(i);
            if(vc.time <= offset) {
                if(prevVc == null) {
                    prevVc = vc;
                    caption = vc.text;
                } else {
                    if(vc.time > prevVc.time) {
                        prevVc = vc;
                        caption = vc.text;
                    } else if(prevVc.time == vc.time) {
                        // The break is added only after non-empty text, so joining onto an empty
                        // caption leaves no leading break.
                        if (MOMLMisc.isNotEmpty(caption)) {
                            caption += "<br/>";
                        }
                        caption += vc.text;
                    }
                }
            }
            i++;
        }

        return caption;
    }
    
    /**
     * Static route to the private getCaptionAt for code outside this class; offset is compared
     * against the CaptionEntry times, which SRT parsing stores in milliseconds.
     */
    public static String getCaptionText(MOMLUIVideo video, int offset) {
        return video.getCaptionAt(offset);
    }
    
    /**
     * Creates the Surface view for showing the video image
     */
    private void createSurfaceView() {
        // Any earlier surface view is dropped first, which also clears surfaceReady. The control
        // therefore holds one surface at a time, and play waits for the new surface's
        // surfaceCreated.
        removeSurfaceView();
        surfaceView = new SurfaceView(getContext());
        surfaceView.setBackgroundColor(Color.TRANSPARENT);
        surfaceHolder = surfaceView.getHolder();
        // Registers this control for surface callbacks; surfaceCreated and surfaceDestroyed are
        // what set and clear surfaceReady.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(3);
        // Only the exact value true of the element's own zOrderTop attribute puts the surface on
        // top.
        if (MOMLMisc.isEqual(uiElement
                .getAttrValue("zOrderTop"), "true")) {
            surfaceView.setZOrderOnTop(true);
        }
        // Added at index 0, under the caption and button views, with a 1x1 size until expandSurfaceView
        // enlarges it once playback is under way.
        addView(surfaceView, 0, new FrameLayout.LayoutParams(1, 1));
    }
    
    /**
     * Calls setLayerType(int, Paint) through reflection with type 1 and a null Paint, so the
     * method is looked up at run time. Any failure, such as the method not existing, only prints a
     * stack trace and leaves the view's layer as it was. onInitialUpdate calls this only on
     * HONEYCOMB and later.
     */
    private static void setSoftwareLayer(View view) {
        Class c = view.getClass();
        try {
            Method m = c.getMethod("setLayerType", new Class[] {
                Integer.TYPE, Paint.class
            });
            m.invoke(view, new Object[] {
                Integer.valueOf(1), null
            });
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads captions for the given object.
     * 
     * @param object
     *            the MOMLUIVideo object represents video object.
     */
    public static void loadCaptionsFor(MOMLUIVideo object) {
        object.loadCaptions();
    }
    
    /**
     * Splits the path into its directory and file name and looks the name up in the asset listing
     * of that directory. An IOException from listing counts as not found. play uses this to tell a
     * missing embedded file from one whose descriptor could not be opened.
     */
    private boolean assetExists(String filename) {
        boolean flag = false;
        try {
            String className = MOMLMisc.getDirectory(filename);
            String simpleName = MOMLMisc.getFileName(filename);
            for (String str : getResources().getAssets().list(className)) {
                if (str.equals(simpleName))
                    flag = true;
            }
        } catch (IOException e) {
            
        }
        return flag;
    }
    
    /**
     * Converts an SRT time of the form hours:minutes:seconds,milliseconds to milliseconds. Each
     * part is trimmed, so the spaces around "-->" do no harm. For " 00:01:02,500" the sum is 0 +
     * 1*60000 + 2*1000 + 500 = 62500. A malformed value throws NumberFormatException or
     * ArrayIndexOutOfBoundsException, which loadCaptions catches, ending the parse.
     */
    private static long parseSrtTimestamp(String timestamp) {
        return Long.parseLong(timestamp.split(":")[0].trim()) * 60l * 60l * 1000l
                + Long.parseLong(timestamp.split(":")[1].trim()) * 60l * 1000l
                + Long.parseLong(timestamp.split(":")[2].split(",")[0].trim())
                * 1000l
                + Long.parseLong(timestamp.split(":")[2].split(",")[1].trim());
    }
    
    /**
     * Removes the surface view, if any.
     */
    private void removeSurfaceView() {
        // Does nothing when no surface exists, so repeated calls are harmless.
        if (surfaceView != null) {
            surfaceView.setVisibility(View.INVISIBLE);
            surfaceView.invalidate();
            removeView(surfaceView);
            surfaceView = null;
            surfaceHolder = null;
            // Cleared here as well, so play never treats a removed surface as ready and instead
            // waits for the new one's surfaceCreated.
            surfaceReady = false;
        }
    }
    
    /**
     * Adjust the video layout for the given object.
     * 
     * @param object
     *            the MOMLUIVideo object represents video object.
     */
    public static void adjustVideoLayoutFor(MOMLUIVideo object) {
        // Static route to the private expandSurfaceView for code outside this class.
        object.expandSurfaceView();
    }
    
    /**
     * Applied to each SRT text line before the lines are joined with <br/>, so cue text shows as
     * written in the caption WebView. SAMI text is stored as read, markup included.
     */
    private static String escapeHtml(String str) {
        // The ampersand is replaced first; doing it later would turn the "&" of the entities just
        // made into "&amp;". For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        return str.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }
    
    /**
     * Gets the StatefulMediaPlayer object of the given MOMLUIVideo object.
     * 
     * @param object
     *            the MOMLUIVideo object represents video object, which player
     *            is required.
     * @return the player of the given MOMLUIVideo object.
     */
    public static StatefulMediaPlayer getPlayer(MOMLUIVideo object) {
        return object.player;
    }
    
    /**
     * play turns this on when preparing starts and startPlayback turns it on once playing;
     * onCompletion and stop turn it off.
     */
    private void enableKeepScreenOn() {
        setKeepScreenOn(true);
    }
    
    /**
     * Static accessor for the caption WebView, which is null until onInitialUpdate runs.
     */
    public static WebView getWebView(MOMLUIVideo momluiVideo) {
        return momluiVideo.webView;
    }
    
    private void disableKeepScreenOn() {
        setKeepScreenOn(false);
    }
    
    private boolean isPaused() {
        return player.getState() == PlayerState.PAUSED;
    }
    
    /**
     * Grows the 1x1 surface from createSurfaceView to fill the control, but only once the play
     * position has passed 10 ms. Before that, it posts a ResizeRunnable to run 50 ms later on a
     * Handler of the calling thread, which needs a Looper. When isPlay is false, for example after
     * pause or stop, nothing is done.
     */
    private void expandSurfaceView() {
        if (isPlay()) {
            if (player.getCurrentPosition() > 10) {
                if (surfaceView != null) {
                    FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(-1, -1);
                    surfaceView.setLayoutParams(frameLayoutParams);
                }
            } else {
                new Handler().postDelayed(new ResizeRunnable(this),
                        50);
            }
        }
    }
    
    /**
     * Uses webView, so it must not run before onInitialUpdate. The screen is kept on only if the
     * player reports playing right after start.
     */
    private void startPlayback() {
        player.start();
        if (player.isPlaying()) {
            enableKeepScreenOn();
        }
        if (hasCaptions()) {
            webView.setVisibility(View.VISIBLE);
            // The null check keeps a second timing thread from starting when playback resumes
            // after a pause; the reference is dropped when no captions are loaded.
            if (captionThread == null) {
                captionThread = new Thread(new CaptionTimingRunnable(this));
                captionThread.start();
            }
        } else {
            webView.setVisibility(View.INVISIBLE);
            captionThread = null;
        }
        updateControlButton();
    }
    
    public static ObjectApiInfo getObjectApiInfo() {
        // Built on the first call and cached, so later calls return the same object. It registers
        // play, pause, stop, rewind, isPlay and playLength as methods and captionSrc, playPosition
        // and controls as properties, passing the superclass for the inherited API.
        if (objApiInfo != null)
            return objApiInfo;
        objApiInfo = ObjectApiInfo.createObjectApiInfo("VIDEO", "1.0.5", "1.0.5", "",
                MOMLUIVideo.class.getSuperclass());
        objApiInfo.registerMethod("play", null, 0,
                "1.0.5", "1.0.5", "");
        objApiInfo.registerMethod("pause", null,
                0, "1.0.5", "1.0.5", "");
        objApiInfo.registerMethod("stop", null,
                0, "1.0.5", "1.0.5", "");
        objApiInfo.registerMethod("rewind", null, 0, "1.0.5", "1.0.5", "");
        objApiInfo.registerProperty("captionSrc", null, "1.0.5", "1.0.5", "");
        objApiInfo.registerMethod("isPlay", null,
                0, "1.0.5", "1.0.5", "");
        objApiInfo.registerProperty("playPosition",
                null, "1.1.2", "1.1.2", "");
        objApiInfo.registerMethod("playLength",
                null, 0, "1.1.2", "1.1.2", "");
        objApiInfo.registerProperty("controls", null, "1.1.2",
                "1.1.2", "");
        return objApiInfo;
    }
    
    private void startPreparedPlayback() {
        // Reached from onPrepared or onVideoSizeChanged, whichever comes second, and from play
        // when the player is already prepared. setSizeFromLayout lets the surface take its size
        // from the layout again.
        if (surfaceHolder != null)
            surfaceHolder.setSizeFromLayout();
        // pausedWhilePreparing stays set until the next play clears it, so any later prepared
        // callback also stops here without starting.
        if (pausedWhilePreparing) {
            // Ready but paused: the button offers play, as after any pause.
            if (!MOMLMisc.isEqual(getAttrValue("controls"), "none"))
                controlButton.setVisibility(View.VISIBLE);
            return;
        }
        startPlayback();
        expandSurfaceView();
    }
    
    private boolean hasCaptions() {
        return (!captions.isEmpty());
    }
    
    /**
     * Loads the SAMI or SRT captions named by the captionSrc attribute.
     */
    private void loadCaptions() {
        // fileType 1 means SAMI and 2 means SRT. The extension alone decides: "smi" in any letter
        // case gives SAMI, and every other extension gives SRT.
        int fileType = 0;
        String subSrc = getAttrValue("captionSrc");
        // With an empty captionSrc nothing is read and the current list is kept.
        if (MOMLMisc.isNotEmpty(subSrc)) {
            String strType = MOMLMisc.getFileExtension(subSrc);
            if (strType.compareToIgnoreCase("smi") == 0) {
                fileType = 1;
            } else {
                fileType = 2;
            }
            String captionsSrc = MOMLMisc.resolvePath(uiElement.getRelativePath(), subSrc);
            ArrayList stringArrayList = new ArrayList();
            InputStream inputStream = getMomlContext().getResFileManager().getResource(captionsSrc);
            // A fresh list is filled and takes the old one's place when parsing ends, so a failed
            // or empty load leaves no captions and hasCaptions then returns false.
            CaptionEntry vc = null;
            try {
                // The whole resource is read into a String first and then re-read line by line
                // from its bytes.
                BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(
                        File.getStringFromStream(inputStream).getBytes())));
                while (true) {
                    String line = br.readLine();
                    if (line == null)
                        break;
                    // Tags are matched on an upper-cased copy made with Locale.US, so "<sync" and
                    // "<SYNC" both match whatever the device locale; the original line keeps its
                    // case for the text.
                    String uLine = line.toUpperCase(Locale.US);
                    if (fileType == 0) {
                        if (uLine.contains("<SAMI")) {
                            fileType = 1;
                        }
                        else {
                            try {
                                int dummy = Integer.parseInt(line);
                                // srt file starts with the line with a index number
                                if ( dummy == 1 ) {
                                    fileType = 2;
                                }
                            } catch (NumberFormatException e) {
                                
                            }
                        }
                    }
                    if (fileType == 1) {
                        if (uLine.contains("<SYNC")) {
                            // The time is the text between the first "=" and the first ">". For
                            // "<SYNC Start=1500><P>Hello" the time is 1500, the line becomes
                            // "<P>Hello" and the text "Hello". A quoted or non-numeric value
                            // throws, and the catch below ends the parse.
                            int time = Integer.parseInt(line.substring(
                                    line.indexOf("=") + 1, line
                                    .indexOf(">")));
                            // A SYNC with the same time as the previous entry reuses that entry,
                            // so its text is replaced rather than a second entry added.
                            if (vc == null || vc.time != time) {
                                vc = new CaptionEntry();
                                stringArrayList.add(vc);
                                vc.time = time;
                            }
                            line = line.substring(line.indexOf(">") + 1, line
                                    .length());
                            // A line holding only the SYNC tag gives empty text, since indexOf
                            // returns -1 and the substring then starts at 0.
                            vc.text = line.substring(line.indexOf(">") + 1,
                                    line.length());
                        } else {
                            // Lines after a SYNC are appended to its text as they are, with no
                            // separator, until the next SYNC or the closing body tag.
                            if (uLine.contains("</BODY>")) {
                                vc = null;
                            }
                            if (vc != null) {
                                vc.text += line;
                            }
                        }
                    } else {
                        if (fileType == 2) {
                            // Skips cue numbers and blank lines until a timing line containing
                            // "-->"; at end of file the loop stops with line null.
                            do {
                                if (line.contains("-->"))
                                    break;
                                line = br.readLine();
                            } while (line != null);
                            if (MOMLMisc.isNotEmpty(line)) {
                                long startTime = parseSrtTimestamp(line.split("-->")[0]);
                                long endTime = parseSrtTimestamp(line.split("-->")[1]);
                                String strValue = "";
                                // Cue text runs to the next blank line or end of file; each line
                                // is escaped and the lines are joined with <br/>.
                                while (true) {
                                    line = br.readLine();
                                    if (line == null || line.trim().equals(""))
                                        break;
                                    if (MOMLMisc.isNotEmpty(strValue))
                                        strValue += "<br/>";
                                    strValue += escapeHtml(line);
                                }
                                // Each cue adds an entry at its start and an empty one at its end,
                                // which clears the caption. When a cue starts where the previous
                                // one ended, that empty end entry is reused and given the new
                                // text. For cues 1000-3000 "Hello" and 3000-4000 "Bye" the list is
                                // (1000,"Hello"), (3000,"Bye"), (4000,"").
                                if (vc == null || vc.time != startTime) {
                                    vc = new CaptionEntry();
                                    stringArrayList.add(vc);
                                    vc.time = startTime;
                                }
                                vc.text = strValue;
                                vc = new CaptionEntry();
                                stringArrayList.add(vc);
                                vc.time = endTime;
                                vc.text = "";
                            }
                        }
                    }
                }
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Assigned after the catch, so entries parsed before an exception are kept; only a
            // file that yields no entries leaves hasCaptions false.
            captions = stringArrayList;
        }
    }
    
    private void showStartImage() {
        // Always shows the start image, whatever the player state, using the drawable that
        // updateImage last stored.
        controlButton.setBackgroundDrawable(buttonImages.startImage.drawable);
    }
    
    private void updateControlButton() {
        // controlButton is null until onInitialUpdate, so calls made before then do nothing.
        if (controlButton == null) {
            return;
        }
        if (MOMLMisc.isEqual(getAttrValue("controls"), "none")) {
            controlButton.setVisibility(View.INVISIBLE);
            return;
        }
        ((View) controlButton.getParent()).setVisibility(View.VISIBLE);
        PlayerState state = player.getState();
        // The button changes only when its visibility disagrees with the state. It is shown when
        // idle, stopped, paused or completed, and hidden when preparing, prepared or started. In
        // other states, such as INITIALIZED, it is left as it is.
        if (controlButton.getVisibility() == View.INVISIBLE &&
                (state == PlayerState.IDLE ||
                state == PlayerState.STOPPED ||
                state == PlayerState.PAUSED ||
                state == PlayerState.COMPLETED)) {
            if (!MOMLMisc.isEqual(getAttrValue("controls"), "none")) {
                controlButton.setVisibility(View.VISIBLE);
            }
        } else if (controlButton.getVisibility() == View.VISIBLE &&
                (state == PlayerState.PREPARED ||
                state == PlayerState.PREPARING ||
                state == PlayerState.STARTED)) {
            controlButton.setVisibility(View.INVISIBLE);
        }
    }
    
    public int getPlayPosition() {
        int position;
        // States before playback has begun report position 0 without asking the player; a failing
        // getCurrentPosition also gives 0.
        PlayerState state = player.getState();
        if (state == PlayerState.STOPPED ||
                state == PlayerState.IDLE ||
                state == PlayerState.INITIALIZED ||
                state == PlayerState.PREPARED ||
                state == PlayerState.PREPARING) {
            position = 0;
        } else {
            try {
                position = player.getCurrentPosition();
            } catch (Exception e) {
                position = 0;
                e.printStackTrace();
            }
        }
        return position;
    }
    
    public boolean isPlay() {
        // Counts PREPARING and PREPARED as playing, so a play request still being prepared already
        // reports true; pause, stop, rewind and expandSurfaceView rely on this.
        PlayerState state = player.getState();
        try {
            if (state == PlayerState.PREPARED ||
                    state == PlayerState.PREPARING ||
                    state == PlayerState.STARTED) {
                return true;
            }
        } catch(IllegalStateException e) {
            return false;
        }
        return false;
    }
    
    /**
     * Buffering progress is not used.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
    }
    
    /**
     * Also reached after an error, since onError returns false. It refreshes the button, lets the
     * screen sleep and raises the script event onComplete.
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        updateControlButton();
        disableKeepScreenOn();
        fireEvent("onComplete");
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call
        // onCompletion. The detail reads code:what-extra, for example code:1-2.
        getMomlContext().setError("video.error", "Video error","code:"+ what + "-" + extra);
        return false;
    }
    
    /**
     * Initializes video control. Creates the caption view and assigns the
     * button image.
     */
    @Override
    protected final void onInitialUpdate() {
        // Builds the overlay views: a caption WebView, full width and sized to its content with a
        // 2 px bottom margin, and a full-size LinearLayout holding a 100x100 start button.
        // createSurfaceView later inserts the surface at index 0 beneath them. The start image is
        // requested from imgCache and arrives later through updateImage.
        super.onInitialUpdate();
        webView = new WebView(getContext());
        webView.setVisibility(View.INVISIBLE);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The caption view starts with a non-breaking space so it has content before any caption
        // is shown; stop reloads the same placeholder.
        webView.loadDataWithBaseURL(null, "&nbsp;", "text/html", "utf-8",
                null);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setSoftwareLayer(webView);
        }
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(-1, -2);
        frameLayoutParams.gravity = 81;
        frameLayoutParams.bottomMargin = 2;
        LinearLayout imageLayout = new LinearLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        imageLayout.setLayoutParams(params);
        imageLayout.setGravity(17);
        controlButton = new ImageView(getContext());
        controlButton.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        imageLayout.addView(controlButton);
        controlButton.setOnClickListener(new VideoClickListener(this));
        buttonImages = new ButtonImages((byte) 0);
        imgCache.loadImage(getMomlContext(), "embed:/org_fenmevex_moml_framework/video/start.png", buttonImages
                .startImage.path, 100, 100, "SHOW");
        addView(webView, frameLayoutParams);
        addView(imageLayout);
        if (MOMLMisc.isEqual(getAttrValue("controls"), "none")) {
            imageLayout.setVisibility(View.INVISIBLE);
        }
        setBackgroundColor(Color.BLACK);
        // autoPlay runs last, after the web view and button exist, since startPlayback and
        // updateControlButton use them.
        if (MOMLMisc.isTrue(getAttrValue("autoPlay"))) {
            play();
        }
    }
    
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        // Pairs with onVideoSizeChanged: each sets its own flag and starts playback only if the
        // other has already arrived. If preparing finishes first, playback waits for the first
        // nonzero size report.
        prepared = true;
        if (videoSizeKnown) {
            startPreparedPlayback();
        }
    }
    
    /**
     * Resizes video player with the given MediaPlayer frame.
     * 
     * @param mp
     *            the MediaPlayer object represents current MediaPlayer
     *            frame.
     * @param width
     *            the integer object represents the width of the current frame.
     * @param height
     *            the integer object represents the height of the current frame.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A zero width or height is ignored and videoSizeKnown stays false, so only a nonzero size
        // lets playback begin.
        if (width == 0 || height == 0) {
            return;
        }
        videoSizeKnown = true;
        if (prepared) {
            startPreparedPlayback();
        }
    }
    
    /**
     * Pauses the video if it's playing.
     */
    public void pause() {
        // Only a started player is actually paused. While preparing or prepared, the request is
        // remembered instead, so startPreparedPlayback stops short and shows the play button. In
        // any other state only the button is refreshed.
        if (player.getState() == PlayerState.STARTED) {
            player.pause();
        } else if (isPlay()) {
            pausedWhilePreparing = true;
        }
        updateControlButton();
    }
    
    /**
     * Starts the play video.
     */
    public void play() {
        // An empty or missing src makes the call do nothing.
        String str = getAttrValue("src");
        if ((str == null) || (str.length() == 0)) {
            return;
        }
        // A new play request cancels a pause made while preparing.
        pausedWhilePreparing = false;
        if (surfaceView == null) {
            createSurfaceView();
        }
        // Play can run in two passes. Without a ready surface, the request is parked in
        // pendingPlay and surfaceCreated calls play again. With the surface ready, a prepared
        // player starts at once; otherwise the player is set up and prepared.
        if (!surfaceReady) {
            pendingPlay = true;
        } else if (prepared) {
            startPreparedPlayback();
        } else {
            if (MOMLMisc.isNotEmpty(str)) {
                String relathPath = MOMLMisc.resolvePath(uiElement.getRelativePath(), str);
                String resPath = this.getMomlContext().getResFileManager().calculateResPath(relathPath);
                
                // An embed:/ path is opened as an asset file descriptor, and a storage: path
                // becomes an absolute file path; any other path goes to setDataSource as is.
                int pos = resPath.indexOf("embed:/");
                try {
                    player.reset();
                    if (pos == 0) {
                        pos = "embed:/".length();
                        String path = resPath.substring(pos);
                        AssetFileDescriptor afd;
                        afd = this.getMomlContext().getResourceManager().getResourceAssetFileDescriptor(path);
                        // A null descriptor is reported as a format error when the asset exists
                        // and as file not found otherwise.
                        if (afd != null) {
                            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        } else {
                            if (assetExists(path)) { // file exists but the format is not supported.
                                this.getMomlContext().setError("video.format", "invalid format", str);
                            } else { // file don't exists.
                                this.getMomlContext().setError("video.fileNotFound", "file not found", str);
                            }
                        }
                    } else {
                        String actualPath = resPath;
                        if (resPath.startsWith("storage:")) {
                            actualPath = this.getMomlContext().getResFileManager().convertStoragePathToAbolutePath(actualPath);
                        }
                        player.setDataSource(actualPath);
                    }
                    // Listeners are registered before prepareAsync so onPrepared and
                    // onVideoSizeChanged reach this control.
                    surfaceView.setVisibility(View.VISIBLE);
                    player.setDisplay(surfaceView.getHolder());
                    player.setAudioStreamType(3);
                    player.setOnInfoListener(new VideoInfoListener());
                    player.setOnErrorListener(this);
                    player.setOnBufferingUpdateListener(this);
                    player.setOnCompletionListener(this);
                    player.setOnPreparedListener(this);
                    player.setOnVideoSizeChangedListener(this);
                    player.setScreenOnWhilePlaying(true);
                    String strValue =getAttrValue("repeat");
                    // Looping is set only for the exact value "true"; repeat defaults to "false".
                    if (strValue != null && strValue.equals("true")) {
                        player.setLooping(true);
                    }
                    // Returns at once; preparing completes later through onPrepared, and playback
                    // starts from startPreparedPlayback.
                    player.prepareAsync();
                    enableKeepScreenOn();
                } catch (Exception e) {
                    // Any exception during setup is reported as video.play and ends the call.
                    e.printStackTrace();
                    this.getMomlContext().setError("video.play","video play error",str);
                    return;
                }
            }
        }
    }
    
    public int playLength() {
        // Reports the duration only while started or paused. The first check returns 0 before
        // playback, and a completed player matches neither check, so it also gives 0; an exception
        // from getDuration gives 0 too.
        int pos = 0;
        PlayerState state = player.getState();
        if (state == PlayerState.STOPPED ||
                state == PlayerState.IDLE ||
                state == PlayerState.INITIALIZED ||
                state == PlayerState.PREPARED ||
                state == PlayerState.PREPARING) {
            return 0;
        }
        try {
            if (state == PlayerState.PREPARED ||
                    state == PlayerState.STARTED ||
                    state == PlayerState.PAUSED ||
                    state == PlayerState.STOPPED) {
                pos = player.getDuration();
            }
        } catch (Exception e) {
            pos = 0;
            return pos;
        } 
        
        return pos;
    }
    
    @Override
    public void remove() {
        // Detaches the surface, stops playback and releases the player last; the player is not
        // recreated here.
        if (player != null) {
            player.setDisplay(null);
        }
        stop();
        if (player != null) {
            player.release();
        }
        super.remove();
    }
    
    public void rewind() {
        // When playing or preparing, it only seeks to 0. Otherwise it seeks to 0 where the state
        // allows, then resumes a paused or completed player directly, and from any other state
        // goes through play.
        if (isPlay()) {
            setPlayPosition(0);
        } else {
            // When not playing, playback is started again from the beginning, so rewind also
            // begins playback.
            setPlayPosition(0);
            if (isPaused() || player.getState() == PlayerState.COMPLETED) {
                startPlayback();
            } else {
                play();
            }
        }
    }
    
    public void setCaptionSrc(String strValue) {
        // Each call stores the attribute and starts a new thread with CaptionLoaderRunnable, so
        // loading happens off the calling thread and several calls start several threads.
        setAttrValue("captionSrc", strValue);
        new Thread(new CaptionLoaderRunnable(this)).start();
    }
    
    public void setControls(String what) {
        // Stores the value and refreshes the button right away; "none" hides it.
        setAttrValue("controls", what);
        updateControlButton();
    }
    
    @Override
    protected void setMOMLAttribute() {
        // captionSrc and controls are passed to their setters, which start caption loading and
        // refresh the button; src, caption and autoPlay are only parsed here.
        super.setMOMLAttribute();
        parseLayoutAttrScript("src");
        setCaptionSrc(parseLayoutAttrScript("captionSrc"));
        parseLayoutAttrScript("caption");
        parseLayoutAttrScript("autoPlay");
        setControls(parseLayoutAttrScript("controls"));
    }
    
    public void setPlayPosition(int msec) {
        // Seeks only in states where the player accepts a seek. In other states, such as idle or
        // preparing, the request is dropped, and any exception from seekTo is ignored.
        PlayerState state = player.getState();
        try {
            if (state == PlayerState.PREPARED ||
                    state == PlayerState.STARTED ||
                    state == PlayerState.STOPPED ||
                    state == PlayerState.PAUSED ||
                    state == PlayerState.COMPLETED) {
                player.seekTo(msec);
            }
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * Sets the visibility of view control according to the top control.
     * 
     * @param topCtrl
     *            the BaseControl object represents top control's visibility of
     *            which defines if the current control visible or not.
     * @param parentVisibility
     *            the visibility of the top control.
     * @param parentFrameVisibility
     *            the visibility of the parent view.
     * @param visibility
     *            the visibility of this control.
     */
    @Override
    public void setPreVisibility(BaseControl topCtrl, int parentVisibility,
            int parentFrameVisibility, int visibility) {
        super.setPreVisibility(topCtrl, parentVisibility, parentFrameVisibility,
                visibility);
        if (!isInitialUpdated) {
            return;
        }
    }
    
    public void stop() {
        // Does nothing unless the player is playing, preparing, paused or completed.
        if (!isPlay() && !isPaused() && player.getState() != PlayerState.COMPLETED) {
            return;
        }
        // Both flags are reset so the next play runs the full reset and prepare path instead of
        // restarting the old prepared player.
        videoSizeKnown = false;
        prepared = false;
        player.setDisplay(null);
        player.stop();
        // Removing the surface clears surfaceReady, so the next play creates a new surface and
        // waits for surfaceCreated.
        removeSurfaceView();
        webView.setVisibility(View.INVISIBLE);
        webView.loadDataWithBaseURL(null, "&nbsp;", "text/html", "utf-8",
                null);
        updateControlButton();
        disableKeepScreenOn();
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w,
            int h) {
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // Marks the surface ready and attaches it to the player. If play was parked in
        // pendingPlay, it clears the flag and runs play again.
        surfaceReady = true;
        player.setDisplay(surfaceView.getHolder());
        if (pendingPlay) {
            pendingPlay = false;
            play();
        }
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // Detaches the display before the surface goes away, ignoring any exception, and marks it
        // not ready so a later play waits for a new surfaceCreated.
        try {
            if (player != null) {
                player.setDisplay(null);
            }
        } catch (Exception e) {
            
        }
        surfaceReady = false;
    }
    
    /**
     * Stores the loaded drawable of a button image and refreshes the control
     * button.
     * 
     * @param attrValue
     *            the attribute name the image was loaded for.
     * @param drawable
     *            the loaded drawable.
     * @param imgCacheType
     *            the resource path of the image.
     */
    @Override
    public void updateImage(String attrValue, Drawable drawable,
            String imgCacheType) {
        // attrValue is compared with each button image path and the matching drawable is stored;
        // the start image is then shown whichever image arrived.
        super.updateImage(attrValue, drawable, imgCacheType);
        if (attrValue.equals(buttonImages.startImage.path)) {
            buttonImages.startImage.drawable = drawable;
        } else if (attrValue.equals(buttonImages.pressedImage.path)) {
            buttonImages.pressedImage.drawable = drawable;
        } else if (attrValue.equals(buttonImages.checkedImage.path)) {
            buttonImages.checkedImage.drawable = drawable;
        }
        showStartImage();
    }
}
