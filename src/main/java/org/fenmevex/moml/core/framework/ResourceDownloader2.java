/*
 * Stores a mode, a handler and a list of paths. execute then starts a daemon thread that makes one
 * ResourceDownloader per path, in list order, and calls its execute. After the last path, the file
 * modes send 34. download is a separate path that works on one managed resource at a time. It
 * resolves the url against the application's base url, fetches the stream and writes it inside the
 * resource folder. When the write succeeds, it marks the entry as updated in the version manager.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * Runs ResourceDownloader passes for a list of paths on one worker thread, one path after the
 * other, with the modes of ResourceDownloader (0 and 1 fetch the resource list, 2, 3 and 4 save a
 * file). Each pass reports to the handler as ResourceDownloader does; after a list of files
 * (modes 2, 3 and 4) the handler gets 34 once the last pass is done.
 */
public final class ResourceDownloader2
{
    private MOMLContext context;
    private int mode;
    /**
     * A raw list of String paths. The four-argument constructor copies the caller's list instead
     * of keeping it.
     */
    private ArrayList paths = new ArrayList();
    private Handler handler;
    
    public ResourceDownloader2(MOMLContext context)
    {
        this.context = context;
    }
    
    public ResourceDownloader2(MOMLContext context, int mode, ArrayList paths, Handler handler)
    {
        this.context = context;
        this.mode = mode;
        this.handler = handler;
        
        if (paths != null)
            this.paths.addAll(paths);
    }
    
    /**
     * Sets a single path, replacing any list given before.
     */
    public final void setParams(int mode, String path, Handler handler)
    {
        this.mode = mode;
        this.handler = handler;
        // A single path means exactly one pass. The old list object is replaced rather than
        // cleared.
        this.paths = new ArrayList();
        this.paths.add(path);
    }
    
    /**
     * Starts the passes on a worker thread and returns at once.
     */
    public final void execute()
    {
        Thread worker = new Thread(new DownloadRun(this), "resourceDownload");
        // Daemon, so a download still running does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }
    
    private static final class DownloadRun implements Runnable
    {
        private final ResourceDownloader2 owner;
        
        DownloadRun(ResourceDownloader2 owner)
        {
            this.owner = owner;
        }
        
        @Override
        public final void run()
        {
            owner.runAll();
        }
    }
    
    private void runAll()
    {
        for (int i = 0; i < paths.size(); i++)
        {
            // Passes are created and executed in list order, all on this worker thread.
            new ResourceDownloader(context, mode, (String) paths.get(i), handler).execute();
        }
        
        // Modes 0 and 1 get no closing message. The 34 message carries no object and is not sent
        // without a handler.
        if ((mode == 2 || mode == 3 || mode == 4) && handler != null)
        {
            handler.sendMessage(Message.obtain(handler, 34, null));
        }
    }
    
    /**
     * Downloads one managed resource now and stores it under the resource folder by its key,
     * clearing its modified flag; the handler, if any, gets 33 with the path. Safe on the UI
     * thread: the network part runs off it. False when the file could not be fetched or
     * stored.
     */
    public final boolean download(String path, Handler handler)
    {
        // A null or empty path fails before any network or file work starts.
        if (path == null || path.length() == 0)
            return false;
        
        ResVersionInfo info = context.getResFileManager().getResVersionInfo();
        String url = MOMLMisc.resolveUrl(context.getApplicationInfo().getBaseUrl(), path);
        
        String target;
        try
        {
            // The target must stay inside the resource folder. A path like "../x" is refused here,
            // the stack trace is printed and the method returns false.
            target = resolveInside(info.getResourceDir(), path);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        
        InputStream is = new ResourceDownloader(context).fetchStream(url);
        
        // A null stream means the fetch failed; nothing has been written at this point.
        if (is == null)
            return false;
        
        // writeStream replaces the file only as a whole: on failure the partial file is removed.
        boolean ok = FileUtil.writeStreamAndClose(target, is);
        
        if (ok)
        {
            // loadResource asks with a leading '/' that the stored key may not have; the flag is
            // cleared on the entry under its stored key.
            ResourceUpdateManager manager = context.getResFileManager().getResVersionManager();
            String key = path;
            // Example: for "/img/a.png", when only "img/a.png" is stored, that stored key is
            // marked. When neither form is stored, the path is passed on unchanged.
            if (!manager.hasResource(key) && key.startsWith("/") && manager.hasResource(key.substring(1)))
                key = key.substring(1);
            manager.markUpdated(key);
            
            if (handler != null)
                handler.sendMessage(Message.obtain(handler, 33, path));
        }
        
        return ok;
    }
    
    /**
     * base + relPath, rejected when it would leave base ("../x").
     */
    private static String resolveInside(String base, String relPath) throws IOException
    {
        // The canonical form resolves ".", ".." and links, so the check compares real locations.
        // The added separator stops "/res2/x" from passing as inside "/res".
        String prefix = new File(base).getCanonicalFile().getPath();
        if (!prefix.endsWith(File.separator))
            prefix = prefix + File.separator;
        
        String target = MOMLMisc.joinPath(base, relPath);
        // Only the canonical form is checked; the path returned is the joined one, not the
        // canonical one.
        if (!new File(target).getCanonicalFile().getPath().startsWith(prefix))
            throw new IOException("Invalid resource path: " + relPath);
        
        return target;
    }
}
