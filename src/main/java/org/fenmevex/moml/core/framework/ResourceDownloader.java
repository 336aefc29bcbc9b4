/*
 * Fetches resources over HTTP in two ways. openStream and fetchStream return a live InputStream
 * for a URL after applying the app's timeout, request method and cookies, and they report failures
 * to the error manager; fetchStream moves the work off the main UI thread when it is called there.
 * execute runs directly or on this thread via start(). It downloads one path relative to the base
 * URL into a file chosen by mode, then reports the outcome as a Message to the handler. execute
 * reads path, mode and handler, so setParams or the four-argument constructor must set them first.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.util.MOMLMisc;

public final class ResourceDownloader extends Thread
{
    private MOMLContext context;
    
    /**
     * With only a context, no handler is set and sendMessage drops every result, which suits
     * callers that only use fetchStream.
     */
    public ResourceDownloader(MOMLContext ctx)
    {
        super();
        this.context = ctx;
    }
    
    public ResourceDownloader(MOMLContext ctx, int i_object, String str_path, Handler handler)
    {
        super();
        this.context = ctx;
        this.setParams(i_object, str_path, handler);
    }
    
    private Handler handler = null;   
    // Message 객체를 전송한다.
    private void sendMessage(Message msg)
    {
        if(this.handler != null)
        {
            this.handler.sendMessage(msg);            
        }
    }
    

    private String path = null;
    private int mode;
    
    
    
    private static void disconnect(HttpURLConnection httpCon)
    {
        if(httpCon != null)
        {
            httpCon.disconnect();
        }
    }
    
    /**
     * Checks that base + relPath stays under base once both are canonicalized, then returns the
     * joined path without canonicalizing it. For example, with base "Temp/" and relPath "../x",
     * the target resolves beside Temp rather than inside it, fails the prefix test and throws
     * IOException. The trailing separator stops a sibling such as "Temp2" from passing as being
     * inside "Temp".
     */
    private static String resolveInside(String base, String relPath) throws IOException
    {
        String prefix = new File(base).getCanonicalFile().getPath();
        if (!prefix.endsWith(File.separator))
            prefix = prefix + File.separator;
        String target = new File(base + relPath).getCanonicalFile().getPath();
        if (!target.startsWith(prefix))
            throw new IOException("Invalid resource path: " + relPath);
        return base + relPath;
    }
    
    /**
     * Returns null for a null or empty URL and after any failure. Failures are reported instead of
     * thrown: FileNotFoundException, which HttpURLConnection raises for a missing resource,
     * becomes "res.fileNotFound", and anything else becomes "network" with the URL and exception
     * text.
     */
    final InputStream openStream(String reqUrl)
    {
        InputStream is = null;
        
        if (reqUrl != null && reqUrl.length() != 0)
        {
            try
            {
                URL url = new URL(reqUrl);
                URLConnection connection =  url.openConnection();
                HttpURLConnection httpCon = (HttpURLConnection)connection;
                
                int timeout = context.getApplicationInfo().getNetworkTimeout();
                // A configured timeout of -1 leaves the connection's default connect timeout in
                // place.
                if (timeout != -1)
                    httpCon.setConnectTimeout(timeout);
                
                String method = context.getApplicationInfo().getNetworkRequestMethod();
                
                int index = reqUrl.indexOf("?");
                String params = (index != -1) ? reqUrl.substring(index + 1) : "";
                
                // POST is chosen only when the URL has a query string and the configured method is
                // exactly lowercase "post"; the query text is then also written as the request
                // body after connect.
                if (params.length() > 0 && "post".equals(method))
                {	
                    httpCon.setRequestMethod("post".toUpperCase(Locale.US));
                    connection.setDoOutput(true);
                }
                
                // Cookies are keyed on the URL without its query, and the parsed query entries are
                // passed alongside it.
                String url2 = CookieHelper.stripQuery(reqUrl);
                HashMap headers = CookieHelper.parseQuery(reqUrl);
                Set entrySet = (headers != null) ? headers.entrySet() : null;
                CookieHelper.getInstance(context).applyCookies(httpCon, url2, entrySet);
                connection.connect();
                
                if (params.length() > 0 && "post".equals(method))
                {
                    if (params.length() > 0)
                    {
                        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream()); 
                        wr.write(params);
                        wr.flush();
                        wr.close();
                    }
                }
                
                is = connection.getInputStream();	
            }
            catch (FileNotFoundException e)
            {
                MOMLError error = new MOMLError("res.fileNotFound", reqUrl);
                context.getErrorManager().reportError(error);
                is = null;
            }
            catch (Exception e)
            {
                StringBuffer buf = new StringBuffer(reqUrl);
                buf.append(" (");
                buf.append(e.toString());
                buf.append(")");
                
                MOMLError error = new MOMLError("network", buf.toString());
                context.getErrorManager().reportError(error);
                is = null;
            }
        }
        
        return is;
    }
    
    public final InputStream fetchStream(String reqUrl)
    {        
        InputStream is = null;
        
        // Network access from the main UI thread is routed through MOMLMisc.runOffMainThread with
        // a ResourceStreamTask, which calls openStream on this same downloader.
        if (Thread.currentThread() == context.mainUIThread)
        {
            is = (InputStream)MOMLMisc.runOffMainThread( new ResourceStreamTask(this, reqUrl));
        }
        else
        {
            is = openStream(reqUrl);
        }
        
        return is;
    }
    
    protected final void setParams(int i_object, String str_path, Handler handler)
    {    
        this.mode = i_object;
        this.path = str_path;
        this.handler = handler;
    }
    
    /**
     * Always returns true. The result is reported only through handler messages: 1 for a
     * version-list download, 33 with the path for a resource file, 31 for a non-200 response and
     * -1 for any exception.
     */
    protected final boolean execute()
    {
        String urlStr = MOMLMisc.resolveUrl(context.getApplicationInfo().getBaseUrl(), path);
        
        
        HttpURLConnection connection = null;
        try
        {

            URL url = new URL(urlStr);
            connection = (HttpURLConnection)url.openConnection();

            int responseCode = 0;
            InputStream is = null;
            if(connection != null)
            {
                // These fixed 10-second timeouts apply here and are separate from the configured
                // timeout used by openStream.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                responseCode = connection.getResponseCode();
                        
                if(responseCode == HttpURLConnection.HTTP_OK)
                {
                    is = connection.getInputStream();
                }
            }
            
            if(connection != null && responseCode == HttpURLConnection.HTTP_OK)
            {                
                // Modes 2, 3 and 4 store a resource file; every other mode takes this version-list
                // branch. A mode outside 0 to 4 writes nothing here but still sends code 1.
                if(mode != 2 && (mode != 3 && mode != 4))
                {
                    if(is != null)
                    {
                        if(mode == 0)
                        {
                            // In mode 0 the list is copied to the version info file only if
                            // writing it succeeded; mode 1 writes the list alone.
                            if(FileUtil.writeStream(context.getResFileManager().getResVersionInfo().getMobileListPath(), is))
                            {
                                FileUtil.copyFile(context.getResFileManager().getResVersionInfo().getMobileListPath(), context.getResFileManager().getResVersionInfo().getVersionInfoFilePath());
                            }
                        }    
                        else if(mode == 1)
                        {
                            FileUtil.writeStream(context.getResFileManager().getResVersionInfo().getMobileListPath(), is);
                        }
                                                
                        this.sendMessage(Message.obtain(this.handler, 1, is));
                    }
                }
                else
                {
                    if(mode == 3)
                    {
                        // Mode 3 writes under the relative "Temp/" directory, while modes 2 and 4
                        // write under the app root. resolveInside rejects paths that would escape
                        // either directory.
                        FileUtil.writeStream(resolveInside("Temp/", path), is);
                    }
                    else
                    {
                        FileUtil.writeStream(resolveInside(context.getResFileManager().getResVersionInfo().getAppRootPath(), path), is);
                    }
                    
                    // Only mode 2 marks the path as updated in the version manager.
                    if(mode == 2)
                    {                
                        context.getResFileManager().getResVersionManager().markUpdated(path);
                    }
                    
                    this.sendMessage(Message.obtain(this.handler, 33, path));
                }
            }
            else
            {
                // The stream is set only on a 200 response, so this message always carries a null
                // obj.
                this.sendMessage(Message.obtain(this.handler, 31, is));
            }
            
            disconnect(connection);
        }
        catch (Exception ex)
        {
            // The connection is released on failure as well as on success, and the -1 message
            // tells the handler that the download failed.
            disconnect(connection);            
            this.sendMessage(Message.obtain(this.handler, -1, null));
        }

        return true;
    }
    
    @Override
    public final void run()
    {
        this.execute();
    }
}
