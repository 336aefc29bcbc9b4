/*
 * Keeps a resource version list in step with its XML file. start() chains each read behind the one
 * started before it through a shared static last-task reference, so reads run one after another on
 * daemon threads. Each read clears the list, fills it through a SAX handler under the list's lock,
 * then reports to the handler. save() builds the whole document in memory under the same lock,
 * writes it to a temporary file beside the target and renames it into place. Because both sides
 * lock the list object, a save never sees a read half done.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes resource version lists. A list file looks like
 *
 * <pre>
 * &lt;RESOURCES version="3" versionUrl="..." update="false"
 *            fallbackVersion="2" fallbackUrl="..." fallback="false"&gt;
 *     &lt;RESOURCE key="/img/a.png" path="a-3.png" url="http://host/img/a.png" modified="false"/&gt;
 * &lt;/RESOURCES&gt;
 * </pre>
 *
 * "path" is the server's name for the file's current version: a changed path marks the entry
 * as modified (ResourceUpdateManager.compareLists). start() reads the file into the list on a
 * worker and tells the handler 21 (read) or 20 (missing or broken), with the file path as obj.
 * Reads run one at a time in the order they were started, so a task started after another sees
 * its list complete.
 */
public final class VersionInfoWriter
{
    /**
     * Guards lastTask so that taking the previous task and recording the new one happen as one
     * step. Without it, two starts at once could both wait on the same task and then run together.
     */
    private static final Object queueLock = new Object();
    /**
     * The most recently started read of any writer, shared by all instances; null before the first
     * start. Each new task joins it, so the tasks form one chain.
     */
    private static Thread lastTask = null;
    
    private MOMLContext context;
    private Handler handler;
    private String file;
    /**
     * Filled by reads and written by save. The object itself is the lock that both take.
     */
    private ResourceEntryList list;
    
    public VersionInfoWriter(MOMLContext context, Handler handler, String file, ResourceEntryList list)
    {
        this.context = context;
        this.handler = handler;
        this.file = file;
        this.list = list;
    }
    
    /**
     * Starts reading; returns at once.
     */
    public final void start()
    {
        synchronized (queueLock)
        {
            final Thread previous = lastTask;
            Thread task = new Thread(new ParseRun(this, previous), "versionInfo");
            // Daemon, so a read still waiting in the chain does not keep the process from ending.
            task.setDaemon(true);
            lastTask = task;
            // Started inside the lock, so a later start always joins a running thread. Joining a
            // thread that has not been started yet returns at once and would break the order.
            task.start();
        }
    }
    
    /**
     * Waits for the task started before, then reads.
     */
    private static final class ParseRun implements Runnable
    {
        private final VersionInfoWriter owner;
        /**
         * Not final, so run() can drop it once the join is done.
         */
        private Thread previous;
        
        ParseRun(VersionInfoWriter owner, Thread previous)
        {
            this.owner = owner;
            this.previous = previous;
        }
        
        @Override
        public final void run()
        {
            if (previous != null)
            {
                try
                {
                    // join returns at once when the previous task has already finished.
                    previous.join();
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the wait early. The flag is set again and this read goes
                    // ahead without the previous one having finished.
                    Thread.currentThread().interrupt();
                }
                // Not kept, so finished tasks do not hold on to each other.
                previous = null;
            }
            owner.parseAndReport();
        }
    }
    
    private void parseAndReport()
    {
        boolean ok;
        
        // save takes the same lock, so a save that runs in between sees either the old content or
        // the new, never a half-read list.
        synchronized (list)
        {
            ok = read(file, list);
        }
        
        // A missing file is an expected answer (not installed yet); a file that is there but
        // cannot be read as a list is reported.
        if (!ok && FileUtil.exists(file))
        {
            // The error names the file. The handler is still told 20 below.
            context.getErrorManager().reportError(new MOMLError("xml.parse", file));
        }
        
        if (handler != null)
        {
            // obj carries the file path, so one handler can serve several writers. A file holding
            // only an empty RESOURCES element still gives 21, with an empty list.
            handler.sendMessage(Message.obtain(handler, ok ? 21 : 20, file));
        }
    }
    
    /**
     * Replaces the content of the list with the file's; false when the file is missing or not a
     * list, in which case the list is left empty.
     */
    private static boolean read(String path, ResourceEntryList list)
    {
        // Cleared first, so every false return leaves the list empty, including when the file is
        // missing.
        list.clear();
        
        if (!FileUtil.exists(path))
            return false;
        
        InputStream is = null;
        try
        {
            is = new FileInputStream(path);
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace awareness the parser fills localName; nameOf falls back to qName when
            // it is empty.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            ListHandler listHandler = new ListHandler(list);
            reader.setContentHandler(listHandler);
            // The handler adds entries as elements arrive, so a parse that fails halfway has
            // already put some into the list. The catch clears them.
            reader.parse(new InputSource(is));
            
            // A well-formed file with no RESOURCES element parses without error but gives false,
            // and its list stays empty.
            return listHandler.sawRoot;
        }
        catch (Exception e)
        {
            list.clear();
            e.printStackTrace();
            return false;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    // A failing close is ignored, as the result is already decided.
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
    
    private static final class ListHandler extends DefaultHandler
    {
        private final ResourceEntryList list;
        /**
         * Set at the RESOURCES start tag. RESOURCE elements before it are skipped, and read()
         * returns this flag as its result.
         */
        boolean sawRoot = false;
        
        ListHandler(ResourceEntryList list)
        {
            this.list = list;
        }
        
        private static String nameOf(String localName, String qName)
        {
            // For a prefixed element such as p:RESOURCE the local name RESOURCE is used, so the
            // prefix does not matter.
            return (localName != null && localName.length() > 0) ? localName : qName;
        }
        
        private static String value(Attributes atts, String name)
        {
            String v = atts.getValue(name);
            // A missing attribute reads as an empty string, so the list never receives null for
            // these values.
            return v != null ? v : "";
        }
        
        @Override
        public final void startElement(String uri, String localName, String qName, Attributes atts)
        {
            String name = nameOf(localName, qName);
            
            if (name.equals("RESOURCES"))
            {
                sawRoot = true;
                // Flags are true only for the exact text "true". "TRUE", "1" or a missing
                // attribute all give false.
                list.setVersion(value(atts, "version"), value(atts, "versionUrl"),
                        "true".equals(atts.getValue("update")));
                list.setFallback(value(atts, "fallbackVersion"), value(atts, "fallbackUrl"),
                        "true".equals(atts.getValue("fallback")));
            }
            else if (sawRoot && name.equals("RESOURCE"))
            {
                // Read without the empty-string default, so a missing key stays null for the test
                // below.
                String key = atts.getValue("key");
                
                // An entry without a key could never be looked up.
                if (key != null && key.length() > 0)
                {
                    list.addEntry(key, value(atts, "path"), value(atts, "url"),
                            "true".equals(atts.getValue("modified")));
                }
            }
        }
    }
    
    /**
     * Writes name="value" with a leading blank and escapes the characters that would end the
     * attribute or break the markup; for example, a&"b becomes a&amp;&quot;b. Newlines and tabs
     * become character references, so XML attribute normalisation does not turn them into spaces
     * on reading. A null value writes an empty attribute, which read() gives back as "" rather
     * than null.
     */
    private static void appendAttr(StringBuilder sb, String name, String value)
    {
        sb.append(' ').append(name).append("=\"");
        
        if (value != null)
        {
            for (int i = 0; i < value.length(); i++)
            {
                char c = value.charAt(i);
                switch (c)
                {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\n': sb.append("&#10;"); break;
                    case '\r': sb.append("&#13;"); break;
                    case '\t': sb.append("&#9;"); break;
                    default: sb.append(c);
                }
            }
        }
        sb.append('"');
    }
    
    /**
     * Writes the list to the file in the format above. The file is replaced only once it was
     * written completely; false when it could not be written.
     */
    public static boolean save(ResourceEntryList list, String path)
    {
        // Nothing is written for a null list, a null path or an empty path.
        if (list == null || path == null || path.length() == 0)
            return false;
        
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RESOURCES");
        
        // Only the text is built under the list's lock. The file is written after the lock is
        // released, so a read waits no longer than the copy takes.
        synchronized (list)
        {
            appendAttr(sb, "version", list.getVersion());
            appendAttr(sb, "versionUrl", list.getVersionUrl());
            // Flags are written as true or false, and "true" is the only text read() takes as
            // true.
            appendAttr(sb, "update", String.valueOf(list.isVersionFlag()));
            appendAttr(sb, "fallbackVersion", list.getFallbackVersion());
            appendAttr(sb, "fallbackUrl", list.getFallbackUrl());
            appendAttr(sb, "fallback", String.valueOf(list.isFallbackFlag()));
            sb.append(">\n");
            
            // Raw list: each element is cast to ResourceEntry, and anything else throws
            // ClassCastException.
            List entries = list.getEntries();
            for (int i = 0; i < entries.size(); i++)
            {
                ResourceEntry entry = (ResourceEntry) entries.get(i);
                sb.append("\t<RESOURCE");
                appendAttr(sb, "key", entry.getKey());
                appendAttr(sb, "path", entry.getLocalPath());
                appendAttr(sb, "url", entry.getServerUrl());
                appendAttr(sb, "modified", String.valueOf(entry.isModified()));
                sb.append("/>\n");
            }
        }
        sb.append("</RESOURCES>\n");
        
        // Writing goes to path.tmp next to the target, so the target is never left half written.
        String tmpPath = path + ".tmp";
        FileUtil.createParentDirs(tmpPath);
        
        Writer w = null;
        try
        {
            w = new OutputStreamWriter(new FileOutputStream(tmpPath), "UTF-8");
            w.write(sb.toString());
            // Closed here so all bytes are flushed before the rename. Setting w to null keeps
            // finally from closing it a second time.
            w.close();
            w = null;
            
            File target = new File(path);
            // An existing target is removed first. If it cannot be removed, save returns false and
            // the old file stays as it was.
            if (target.exists() && !target.delete())
                return false;
            
            return new File(tmpPath).renameTo(target);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            if (w != null)
            {
                try
                {
                    w.close();
                }
                catch (IOException e)
                {
                }
            }
            // Runs on every path. After a successful rename the temp file is gone and this does
            // nothing; otherwise a partly written or unrenamed temp file is removed.
            new File(tmpPath).delete();
        }
    }
}
