/*
 * Adapts a wrapped WebChromeClient to a MOMLUIWebView. JavaScript alert, confirm and prompt calls
 * become native dialogs whose titles come from a template attribute, and fullscreen custom views
 * go into a black container added to the moml view. Geolocation, media permission and file chooser
 * requests are posted to the view's handler as runnables that get this client. Older
 * openFileChooser calls build camera, camcorder, microphone or content intents and start them
 * through the activity proxy. uploadMessage, cameraImagePath and fallbackChooser keep that
 * upload's state between the start and the result handler.
 */
package org.fenmevex.moml.core.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.net.URL;

import org.fenmevex.moml.framework.pub.core.IMOMLBaseActivityProxy;
import org.fenmevex.moml.framework.pub.core.MOMLActivityResultHandler;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;
import org.fenmevex.moml.framework.pub.ui.WebChromeClientDecorator;
import org.fenmevex.moml.framework.util.MOMLMisc;

public final class FileChooserChromeClient extends WebChromeClientDecorator {

    /**
     * Set together with customView in onShowCustomView; told the view is gone in hideCustomView.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Non-null exactly while a fullscreen view is shown; onShowCustomView uses it to refuse a
     * second view.
     */
    private View customView;

    /**
     * Set to true only when the requested intent found no activity and the generic chooser was
     * started instead.
     */
    boolean fallbackChooser;

    /**
     * While non-null, openFileChooser ignores further requests, so one upload is pending at a
     * time.
     */
    ValueCallback uploadMessage;

    /**
     * Overwritten on every createCameraIntent call, and reset to null at the start of
     * openFileChooser.
     */
    String cameraImagePath;

    /**
     * The moml wrapper, distinct from the android WebView parameters some callbacks receive.
     */
    MOMLUIWebView webView;

    /**
     * encoder is the client the decorator passes calls on to when a method defers to super.
     */
    public FileChooserChromeClient(MOMLUIWebView webView, WebChromeClient encoder) {
        super(encoder);
        this.webView = webView;
    }

    /**
     * CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
     */
    private static Intent createGetContentIntent(String mimeType) {
        final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mimeType);
        return i;
    }

    /**
     * The given intents become extra choices next to the target that callers then add as
     * EXTRA_INTENT.
     */
    private static Intent createChooserIntent(Intent... extraIntents) {
        final Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        return chooser;
    }

    private String resolveTitle(String url)
    {
        String alertTitle = MOMLUIWebView.ATTR_alertTitle_default;
        
        if ( webView.isAgate() )
        	alertTitle = webView.getAttrValue(MOMLUIWebView.ATTR_alertTitle);
        
        if ( MOMLMisc.isNotEmpty(alertTitle) ) {

            // default
            if ( alertTitle.contains( MOMLUIWebView.ATTR_alertTitle_default) ) {

                // If the URL cannot be parsed, the raw url string is kept as the host text.
                String host = url;
                try {
                    String domain = null;
                    URL uri = new URL(url);
                    domain = uri.getHost();

                    if ( MOMLMisc.isNotEmpty(domain) )
                        host = uri.getProtocol() + "://" + domain;

                    // File URLs have no host, so the file path from fileUrlToPath replaces the
                    // text when it is non-empty.
                    if ( url.startsWith("file:") )
                    {
                        String path = MOMLMisc.fileUrlToPath(url);
                        if ( MOMLMisc.isNotEmpty(path) )
                            host = path;
                    }

                } catch (Exception e) {
                }
                alertTitle = alertTitle.replace(MOMLUIWebView.ATTR_alertTitle_default, host);
            }

            // scheme placeholder
            if ( alertTitle.contains( MOMLUIWebView.ATTR_alertTitle_scheme) ) {

                // Empty on a parse failure, so the placeholder is removed rather than left in the
                // title.
                String scheme = "";
                try {
                    scheme = new URL(url).getProtocol();
                    if ( MOMLMisc.isNotEmpty(scheme) == false ) scheme = "";
                } catch (Exception e) {
                }
                alertTitle = alertTitle.replace(MOMLUIWebView.ATTR_alertTitle_scheme, scheme);
            }

            // host placeholder
            if ( alertTitle.contains( MOMLUIWebView.ATTR_alertTitle_host) ) {

                // Same handling as the scheme: an unparsable URL removes the placeholder.
                String host = "";
                try {
                    host = new URL(url).getHost();
                    if ( MOMLMisc.isNotEmpty(host) == false ) host = "";
                } catch (Exception e) {
                }
                alertTitle = alertTitle.replace(MOMLUIWebView.ATTR_alertTitle_host, host);
            }

            // page title placeholder
            if ( alertTitle.contains( MOMLUIWebView.ATTR_alertTitle_title) ) {

                // The page title comes from the underlying WebView; a missing title removes the
                // placeholder.
                String title = webView.getWebView().getTitle();
                if ( MOMLMisc.isNotEmpty(title) == false ) title = "";
                alertTitle = alertTitle.replace(MOMLUIWebView.ATTR_alertTitle_title, title);
            }
        }
        else
            alertTitle = null;

        
        return alertTitle;
    }

    /**
     * Offers any file type plus camera, camcorder and microphone. Building the camera intent also
     * creates the photo directory and sets cameraImagePath.
     */
    private Intent createFileChooserIntent() {
        final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        final Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(),
                createMicrophoneIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        return chooser;
    }

    private Intent createCameraIntent()
    {
        final Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // Photos go to DCIM/browser-photos/<millis>.jpg; a failure of mkdirs is not checked.
        final File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        final File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
        cameraDataDir.mkdirs();
        cameraImagePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        // The grant flags let the camera app write through the content URI passed as EXTRA_OUTPUT.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        final File photoFile = new File(cameraImagePath);
        // The camera gets a content URI of the app's file provider: from Android 7 on, a file URI
        // that leaves the app stops the start.
        i.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(webView.getContext(),
                webView.getContext().getPackageName() + ".fileprovider", photoFile));
        return i;
    }

    private static Intent createCamcorderIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    private static Intent createMicrophoneIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    /**
     * The container exists only between onShowCustomView and hideCustomView.
     */
    public boolean hasCustomView()
    {
        return (MOMLUIWebView.getCustomViewContainer(webView) != null);
    }
    
    /**
     * Does nothing when no view is shown. customView is cleared before the callback runs, so a
     * nested onHideCustomView from the callback finds null and returns. The container is then
     * detached from the moml view and forgotten.
     */
    public void hideCustomView()
    {
        if (customView != null)
        {
            customView.setVisibility(View.GONE);
            MOMLUIWebView.getCustomViewContainer(webView).removeView(customView);
            customView = null;
            
            MOMLUIWebView.getCustomViewContainer(webView).setVisibility(View.GONE);
            customViewCallback.onCustomViewHidden();

            webView.getMomlContext().getMomlView().removeView(MOMLUIWebView.getCustomViewContainer(webView));
            MOMLUIWebView.setCustomViewContainer(webView, null);
        }
    }
                
    @Override
    public void onGeolocationPermissionsShowPrompt( String origin, GeolocationPermissions.Callback callback )
    {
        // Posted to the view's handler; the runnable gives the answer to the callback.
        webView.getHandler().post(new GeolocationPermissionRunnable(this, callback, origin));
    }
                
    @Override
    public void onHideCustomView()
    {
        hideCustomView();
    }
                
    /**
     * Returning true tells the WebView this dialog handles the call. The dialog is not cancelable,
     * so the OK listener is the path that answers the result.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    {
        String alertTitle = resolveTitle(url);

        new AlertDialog.Builder(webView.getWindowContext())
                .setTitle(alertTitle)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsAlertConfirmListener(result))
                .setCancelable(false)
                .create()
                .show();
        return true;
    }
                
    /**
     * OK and Cancel each have their own listener for the result; the dialog cannot be dismissed
     * without a button.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
    {
        String alertTitle = resolveTitle(url);

        new AlertDialog.Builder(webView.getWindowContext())
                .setTitle(alertTitle)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsConfirmOkListener(result))
                .setNegativeButton(android.R.string.cancel, new JsConfirmCancelListener(result))
                .setCancelable(false)
                .create()
                .show();
        return true;
    }
                
    /**
     * Non-agate views defer to the wrapped client. Agate views inflate the framework's js_prompt
     * layout, looked up by name; if it or its value field is missing (id 0), the method returns
     * false and the WebView uses its own prompt.
     */
    @Override
    public boolean onJsPrompt( WebView view, String url, String message,
                               String defaultValue, JsPromptResult result )
    {
        boolean result_ = false;
        
        if ( webView.isAgate() == false )
        {
            result_ = super.onJsPrompt(view, url, message, defaultValue, result);
            return result_;
        }
        
        final int id_prompt = Resources.getSystem().getIdentifier("js_prompt", "layout", "android");
        final int id_prompt_value = Resources.getSystem().getIdentifier("value", "id", "android");
        
        if ( id_prompt == 0 || id_prompt_value == 0 )
        {
            return false;
        }
        
        try
        {
            // Any exception while building the dialog also returns false, so the default prompt is
            // used.
            String alertTitle = resolveTitle(url);
            
            AlertDialog.Builder builder =  new AlertDialog.Builder(webView.getWindowContext())
            .setTitle(alertTitle)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel, new JsPromptCancelListener(result))
            .setCancelable(false);
                    
            // The OK listener holds the EditText so it can read the text the user entered.
            final View v = LayoutInflater.from(webView.getContext()).inflate(id_prompt, null);
            EditText valueText = (EditText)v.findViewById(id_prompt_value);
            valueText.setText(defaultValue);

            builder.setPositiveButton(android.R.string.ok, new JsPromptOkListener(result, valueText));

            builder.setView(v);
            builder.show();
            
            result_ = true;
        }
        catch (Exception e)
        {
            result_ = false;
        
            e.printStackTrace();
        }
        
        return result_;
    }

    @Override
    public void onPermissionRequestCompat(Object request) {
        // Posted to the handler like the geolocation request; the runnable decides on the request.
        webView.getHandler().post(new MediaPermissionRunnable(this, request));
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        // Once a load completes on a URL other than the saved one, back history is cleared and the
        // saved URL dropped; it stays while the current URL matches it.
        if (newProgress == 100)
        {
            if (MOMLUIWebView.getSavedUrl(webView) != null && !MOMLUIWebView.getSavedUrl(webView).equals(MOMLUIWebView.webViewOf(webView).getUrl()))
            {
                MOMLUIWebView.webViewOf(webView).clearHistory();
                MOMLUIWebView.clearSavedUrl(webView);
            }
        }
        
        // The wrapped client is told first, then the view's own progress bar.
        super.onProgressChanged(view, newProgress);
        
        webView.getLoadingProgress().setProgress(newProgress);
    }

    /**
     * Only one custom view at a time: a second request gets its callback told at once that it is
     * hidden. A new full-size black container is built on every show. It is clickable, so touches
     * stop there and don't reach the views below it, and it is added to the moml view last so it
     * sits on top.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null)
        {
            // Another customView is showing
            callback.onCustomViewHidden();
            return;
        }
        
        MOMLUIWebView.setCustomViewContainer(webView, new FrameLayout(webView.getWindowContext()));
        MOMLUIWebView.getCustomViewContainer(webView).setLayoutParams(new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MOMLUIWebView.getCustomViewContainer(webView).setBackgroundResource(android.R.color.black);
        
        view.setLayoutParams(new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MOMLUIWebView.getCustomViewContainer(webView).addView(view);
        customView = view;

        customViewCallback = callback;
        
        MOMLUIWebView.getCustomViewContainer(webView).setClickable(true);

        MOMLUIWebView.getCustomViewContainer(webView).setVisibility(View.VISIBLE);

        webView.getMomlContext().getMomlView().addView(MOMLUIWebView.getCustomViewContainer(webView));
    }

    /**
     * The webView parameter hides the field, so this.webView supplies the handler. Returning true
     * makes the WebView wait for the runnable to call the callback.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback callback,
                                     WebChromeClient.FileChooserParams params) {
        Handler handler = this.webView.getHandler();
        handler.post(new FileChooserRunnable(this, params, callback, webView));
        return true;
    }


    @Override
    public void openFileChooser(ValueCallback uploadMsg) {
        // A call without accept type allows any type.
        openFileChooser(uploadMsg, "*/*");
    }


    @Override
    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        // "filesystem" means no capture mode was asked for.
        openFileChooser(uploadMsg, acceptType, "filesystem");
    }

    @Override
    public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture)
    {
        // A second request while one is pending is dropped, and its callback is never called here.
        if (uploadMessage != null) {
            return;
        }
        uploadMessage = uploadMsg;

        String[] split = acceptType.split(";");
        acceptType = split[0];
        String captureMode = "filesystem";
        if (capture.length() > 0) {
            captureMode = capture;
        }

        if (capture.equals("filesystem")) {
            for (String str : split) {
                String[] types = str.split("=");

                if (types.length == 2 && "capture".equals(types[0])) {
                    captureMode = types[1];
                }
            }
        }

        // Cleared so a path from an earlier upload is not taken for this one; the camera intents
        // below set it again.
        this.cameraImagePath = null;

        Intent i = null;
        if (acceptType.equals("image/*")) {
            // capture image from camera
            if (captureMode.equals("camera")) {
                i = createCameraIntent();
            } else {
                i = createChooserIntent(createCameraIntent());
                i.putExtra(Intent.EXTRA_INTENT, createGetContentIntent("image/*"));
            }
        } else if (acceptType.equals("video/*")) {
            // record video from camcorder
            if (captureMode.equals("camcorder")) {
                i = createCamcorderIntent();
            } else {
                i = createChooserIntent(createCamcorderIntent());
                i.putExtra(Intent.EXTRA_INTENT, createGetContentIntent("video/*"));
            }
        } else if (acceptType.equals("audio/*")) {
            // record audio from microphone
            if (captureMode.equals("microphone")) {
                i = createMicrophoneIntent();
            } else {
                i = createChooserIntent(createMicrophoneIntent());
                i.putExtra(Intent.EXTRA_INTENT, createGetContentIntent("audio/*"));
            }
        }

        if (i == null)
            i = createFileChooserIntent();

        // Intents are started only through an IMOMLBaseActivityProxy activity; otherwise nothing
        // is launched.
        Activity activity = MOMLContextManager.getInstance().getActivity(webView.getMomlContext().getMomlView());
        if ( activity instanceof IMOMLBaseActivityProxy )
        {
            IMOMLBaseActivityProxy proxy = (IMOMLBaseActivityProxy)activity;

            MOMLActivityResultHandler cb = new ActivityResultUploadHandler(this, activity);
            try {
                proxy.startActivityForResult(cb, i, 0);
            } catch (ActivityNotFoundException e) {
                try {
                    fallbackChooser = true;
                    proxy.startActivityForResult(cb, createFileChooserIntent(), 0);
                } catch (ActivityNotFoundException e1) {
                    // If the chooser cannot start either, the user only sees a short toast.
                    Toast.makeText(webView.getWindowContext(), "Upload disabled.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
