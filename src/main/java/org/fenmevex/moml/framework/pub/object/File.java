/*
 * Gives scripts a "file" object that reads, writes, creates, copies, removes, lists and sizes
 * files under two kinds of path: "storage:" paths, which ResourceManager maps to absolute device
 * paths, and "embed:" paths, which are packaged assets. Most methods first join the caller's
 * relative path with the given path. A resolved path that starts with "/" is handled directly with
 * java.io; any other path is treated as an asset and handed to a task run off the main thread.
 * Text that is read back is decoded by checking for a BOM, then for valid UTF-8, and otherwise as
 * EUC-KR. The success and data fields are written only through the static setters, and scripts
 * read them back through success() and data().
 */
package org.fenmevex.moml.framework.pub.object;

import android.os.StrictMode;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;
import org.fenmevex.moml.core.framework.CookieHelper;
import org.fenmevex.moml.core.framework.FileUtil;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.AssetStreamTask;
import org.fenmevex.moml.core.framework.CopyTask;
import org.fenmevex.moml.core.framework.ReadAsyncTask;
import org.fenmevex.moml.core.framework.CopyAsyncTask;
import org.fenmevex.moml.core.framework.SizeTask;
import org.fenmevex.moml.core.framework.PathComparator;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.ResourceManager;
import org.fenmevex.moml.framework.pub.core.ScriptObject;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;
import org.xmlpull.v1.XmlSerializer;

public class File extends DeviceBase {
    /**
     * One policy that permits everything, built once and shared by every read; getStringFromStream
     * swaps it in and then restores the thread's previous policy.
     */
    private static StrictMode.ThreadPolicy permissivePolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	/**
	 * Cached API description, built the first time getObjectApiInfo is called and then reused.
	 */
	public static ObjectApiInfo objApiInfo;
	/**
	 * Per-instance outcome and payload: written only by setSuccess and setData, and read by
	 * success() and data().
	 */
	private boolean success;
    private String data;

    public File(MOMLContext momlContext) {
        super(momlContext);
    }

	/**
	 * A path that is missing or unreadable gives a null stream, which getStringFromStream turns
	 * into "", so a missing file reads the same as an empty one; the finally block closes the
	 * stream even if decoding throws.
	 */
	public static String read(CallContext ctx, String ePathS) {
        InputStream is = getInputStream(ctx, ePathS);
        try {
            return getStringFromStream(is);
        } finally {
            FileUtil.closeQuietly(is);
        }
    }

    /**
     * Returns an open stream that the caller must close, or null if an absolute file can't be
     * read; any exception while opening is swallowed and also gives null.
     */
    public static InputStream getInputStream(CallContext ctx, String ePathS) {
        MOMLContext momlCtx = ctx.getMomlContext();
        String ePath = MOMLMisc.combinePath(ctx.getRelativePath(), ePathS);

        InputStream assets = null;
        ResourceManager resManager = momlCtx.getResFileManager();
        String absolutePath = resManager.convertStoragePathToAbolutePath(ePath);
        // Only absolute results are real files; anything else is passed to the asset manager
        // through AssetStreamTask.
        if (absolutePath.startsWith("/")) {
            java.io.File file = new java.io.File(absolutePath);

            try {
                if (file != null && file.canRead()) {
                    assets = new FileInputStream(file);
                }
            } catch (Exception e) {
            }
        } else {
            // Asset opening runs through runOffMainThread, and its untyped result is cast back to
            // InputStream.
            assets = (InputStream) MOMLMisc.runOffMainThread(new AssetStreamTask(resManager, ePath));
        }

        return assets;
    }
	
	/**
	 * Reads the whole stream in 1024-byte chunks into a growable buffer and never closes the
	 * stream itself; if a read fails partway, the error is printed and the bytes gathered so far
	 * are still decoded.
	 */
	public static String getStringFromStream(InputStream is) {
		if (is == null) {
			return "";
		}

        ByteArrayBuffer baf = new ByteArrayBuffer(0);
		int current = 0;
		byte[] tempBuf = new byte[1024];

        // reading may happen on the main thread, so lift the policy for the duration
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(permissivePolicy);
		try {
	        while ((current = is.read(tempBuf)) != -1) {
	        	baf.append(tempBuf, 0, current);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Restoring the saved policy keeps the permissive policy from leaking to later work on
        // this thread; the catch above ensures this line is reached after an I/O failure.
        StrictMode.setThreadPolicy(oldPolicy);

        return decodeBytes(baf.toByteArray());
	}

    // true only if the sampled bytes are valid UTF-8 and contain at least one multi-byte sequence
    private static boolean isUtf8(byte[] inbuf) {
        if (inbuf == null || inbuf.length == 0) {
            return false;
        }

        // Only the first 20480 bytes are checked; for a 50000-byte input, bytes 20480 onward are
        // never examined. The look-ahead bytes still come from the full array, so a sequence that
        // straddles the limit is judged whole.
        int max = Math.min(inbuf.length, 10240 * 2);
        boolean asciiOnly = true;
        int fb;

        for (int i = 0; i < max; i++) {
            fb = inbuf[i] & 0xff;

            int sb;
            // Look-ahead past the end of the array is set to 0, which fails every continuation
            // range, so a multi-byte sequence cut off at the end makes the check return false.
            if (i + 1 < inbuf.length) {
                sb = inbuf[i + 1] & 0xff;
            } else {
                sb = 0;
            }

            int tb;
            if (i + 2 < inbuf.length) {
                tb = inbuf[i + 2] & 0xff;
            } else {
                tb = 0;
            }

            int fob;
            if (i + 3 < inbuf.length) {
                fob = inbuf[i + 3] & 0xff;
            } else {
                fob = 0;
            }

            // Tab, LF, CR and printable ASCII are accepted; any other control byte, such as 0x00,
            // falls through to the final else and rejects the input.
            if (fb == 0x09 || fb == 0x0A || fb == 0x0D || (0x20 <= fb && fb <= 0x7E)) {
                // accept range
            } else if ((0xC2 <= fb && fb <= 0xDF) && (0x80 <= sb && sb <= 0xBF)) {
                asciiOnly = false;
                i++;
            } else if ((fb == 0xE0 && (0xA0 <= sb && sb <= 0xBF) && (0x80 <= tb && tb <= 0xBF)) ||
                    ((0xE1 <= fb && fb <= 0xEC) || fb == 0xEE || fb == 0xEF) && (0x80 <= sb && sb <= 0xBF) && (0x80 <= tb && tb <= 0xBF) ||
                    (fb == 0xED && (0x80 <= sb && sb <= 0x9F) && (0x80 <= tb && tb <= 0xBF))) {
                asciiOnly = false;
                i += 2;
            } else if ((fb == 0xF0 && (0x90 <= sb && sb <= 0xBF) && (0x80 <= tb && tb <= 0xBF) && (0x80 <= fob && fob <= 0xBF)) ||
                    ((0xF1 <= fb && fb <= 0xF3) && (0x80 <= sb && sb <= 0xBF) && (0x80 <= tb && tb <= 0xBF) && (0x80 <= fob && fob <= 0xBF)) ||
                    (fb == 0xF4 && (0x80 <= sb && sb <= 0x8F) && (0x80 <= tb && tb <= 0xBF) && (0x80 <= fob && fob <= 0xBF))) {
                asciiOnly = false;
                i += 3;
            } else {
                return false;
            }
        }

        // Pure ASCII returns false, so decodeBytes decodes it as EUC-KR, which maps ASCII bytes to
        // the same characters.
        return !asciiOnly;
    }

    /**
     * Each BOM branch skips the BOM before decoding; for example, EF BB BF 41 decodes to "A", with
     * no leading U+FEFF.
     */
    private static String decodeBytes(byte[] data) {
        String ret = "";
        try {
            if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) {
                ret = new String(data, 3, data.length - 3, "utf-8");
            } else if (data.length >= 2 && data[0] == (byte) 0xfe && data[1] == (byte) 0xff) {
                ret = new String(data, 2, data.length - 2, "utf-16be");
            } else if (data.length >= 2 && data[0] == (byte) 0xff && data[1] == (byte) 0xfe) {
                ret = new String(data, 2, data.length - 2, "utf-16le");
            } else if (data.length >= 4 && data[0] == (byte) 0 && data[1] == (byte) 0 && data[2] == (byte) 0xfe && data[3] == (byte) 0xff) {
                ret = new String(data, 4, data.length - 4, "utf-32be");
            } else if (data.length >= 4 && data[0] == (byte) 0xff && data[1] == (byte) 0xfe && data[2] == (byte) 0 && data[3] == (byte) 0) {
                ret = new String(data, 4, data.length - 4, "utf-32le");
            } else if (isUtf8(data)) {
                ret = new String(data, "utf8");
            } else {
                // Any non-empty input that has no BOM and is not multi-byte UTF-8 ends up here,
                // ASCII included.
                ret = new String(data, "euc-kr");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If a charset name is rejected, the platform default charset is used instead.
            ret = new String(data);
        }

        return ret;
    }

    /**
     * A null or empty list gives "" rather than an empty root element, and any serializer
     * exception also gives "". For example, ["storage:/a.txt"] with "FILES", "FILE", "path" gives
     * an indented document holding <FILES><FILE path="storage:/a.txt" /></FILES>.
     */
    public static String createXmlList(ArrayList<String> fileList, String rootTag, String subTag, String attName) {
        if (fileList == null) {
            return "";
        }

        int length = fileList.size();
        if (length == 0) {
            return "";
        }

        String result = "";

        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        StringWriter writer = new StringWriter();

        try {
            xmlSerializer.setOutput(writer);
            // Writes an XML declaration with encoding UTF-8 and standalone set to true.
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, rootTag);

            for (int i = 0; i < length; i++) {
                xmlSerializer.startTag(null, subTag);
                // Each entry becomes the value of a single attribute, so the serializer escapes
                // characters such as & or quotes in file names.
                xmlSerializer.attribute("", attName, fileList.get(i));
                xmlSerializer.endTag(null, subTag);
            }

            xmlSerializer.endTag(null, rootTag);
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            result = writer.toString();
        } catch (Exception e) {

        }

        return result;
    }
	
	/**
	 * Lists files under a "storage:" or "embed:/" folder as sorted XML; a path with any other
	 * prefix yields an empty list and therefore "". optStr containing "recursive" makes the
	 * listing descend into subfolders.
	 */
	public String dir(CallContext ctx, String ePathS, String filterStr, String optStr) {
		String newEPath = MOMLMisc.combinePath(ctx.getRelativePath(), ePathS);
		String rPathS = getMomlContext().getResFileManager().calculateResPath(newEPath);
        ArrayList<String> extList = new ArrayList<String>();

        if (filterStr.isEmpty() == false) {
			// The filter is split on "|" and every extension is given a leading dot; for example,
			// "txt|.png" becomes [".txt", ".png"]. An empty filter keeps every file.
			String[] exts = filterStr.split("\\|");
			for (int i = 0; i < exts.length; i++) {
				if (exts[i].charAt(0) != '.') {
					extList.add("." + exts[i]);
				} else {
					extList.add(exts[i]);
				}
			}
		}

        boolean recursive = MOMLMisc.containsOption(optStr, "recursive");
        ArrayList<String> fileList = new ArrayList<String>();

        if (rPathS.startsWith("storage:")) {
            String ePath = getMomlContext().getResFileManager().convertStoragePathToAbolutePath(
                    rPathS);

            ArrayList<String> originalList = new ArrayList<String>();
            collectFiles(originalList, ePath, recursive);

            for (String childFile : originalList) {
                if (extList.size() == 0 || hasExtension(childFile, extList) == true) {
                    // Storage entries carry the absolute device path after the prefix, so a listed
                    // file looks like "storage:" followed by a path starting with "/".
                    fileList.add("storage:" + childFile);
                }
            }
        } else if (rPathS.startsWith("embed:/")) {
            String embedRoot = "embed:/";
            int rootLen = embedRoot.length();
            ArrayList<String> originalList = new ArrayList<String>();
            // Drops "embed:/" so the asset manager receives a path relative to the asset root; for
            // example, "embed:/img" becomes "img".
            String ePath = rPathS.substring(rootLen);

            collectAssetFiles(originalList, ePath, recursive);

            for (String childFile : originalList) {
                if (extList.size() == 0 || hasExtension(childFile, extList) == true) {
                    fileList.add("embed:/" + childFile);
                }
            }
        }

        // Sorting after filtering makes the XML order independent of the order in which the file
        // system or asset manager returned entries.
        Collections.sort(fileList, new PathComparator((byte) 0));

        return createXmlList(fileList, "FILES", "FILE", "path");
	}
	
	/**
	 * Compares the text from the last dot onward, ignoring case; for example, "b.TXT" yields
	 * ".TXT", which matches ".txt". A name with no dot gives a null extension and never matches.
	 */
	private static boolean hasExtension(String file, ArrayList<String> extList) {
        int idx = file.lastIndexOf('.');
        String ext = null;

        if (idx >= 0) {
            ext = file.substring(idx);
        }

        if (MOMLMisc.isNotEmpty(ext)) {
            for (String s : extList) {
                if (s.equalsIgnoreCase(ext)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds the absolute paths of regular files, walking subfolders depth-first only when recursive
     * is set; folders themselves are never added.
     */
    private void collectFiles(ArrayList<String> resultList, String rootFolder, boolean recursive) {
        java.io.File folder = new java.io.File(rootFolder);
        java.io.File[] list = folder.listFiles();

        // listFiles returns null when the folder is missing, is not a directory or cannot be read,
        // so such a folder contributes nothing.
        if (list == null) {
            return;
        }

        int length = list.length;
        java.io.File file;

        for (int i = 0; i < length; i++) {
            file = list[i];

            if (file.isFile()) {
                resultList.add(file.getAbsolutePath());
            } else if (file.isDirectory()) {
                if (recursive) {
                    collectFiles(resultList, file.getAbsolutePath(), recursive);
                }
            }
        }
    }

    private void collectAssetFiles(ArrayList<String> resultList, String rootFolder, boolean recursive) {
        String[] list = null;

        try {
            // Trailing slashes are removed before listing; if list throws IOException, list stays
            // null and the folder contributes nothing.
            list = getWindowContext().getAssets().list(removeSlash(rootFolder));
        } catch (IOException e) {

        }

        if (list != null) {
            String folder = rootFolder;

            // The root ("") gets no slash, so root entries come out as bare names such as "a.png"
            // instead of "/a.png".
            if (folder.length() > 0 && folder.endsWith("/") == false) {
                folder += "/";
            }

            for (int i = 0; i < list.length; i++) {
                String path = folder + list[i];
                InputStream is = null;

                try {
                    is = getWindowContext().getAssets().open(path);
                } catch (IOException e) {
                }

                // an asset entry that cannot be opened is treated as a folder
                boolean isDir = is == null;

                // The stream is opened only to test whether the entry is a file, so it is closed
                // right away.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }

                if (isDir) {
                    if (recursive) {
                        // Subfolders are always descended with true, because this branch runs only
                        // when recursion was requested.
                        collectAssetFiles(resultList, path, true);
                    }
                } else {
                    resultList.add(path);
                }
            }
        }
    }
	
	/**
	 * Returns the size in bytes, or -1 when an absolute file doesn't exist or checking it throws.
	 */
	public long size(CallContext ctx, String ePathS) {
		String newEPath = MOMLMisc.combinePath(ctx.getRelativePath(), ePathS);
		String ePath = getMomlContext().getResFileManager().convertStoragePathToAbolutePath(
				newEPath);

		long size = -1;
		if (ePath.startsWith("/")) {
			java.io.File file = new java.io.File(ePath);

			try {
				if (file != null && file.exists()) {
					size = file.length();
				}
			} catch (Exception e) {
			}
		} else {
			// Non-absolute paths are sized by SizeTask off the main thread; it receives the
			// combined path before conversion, and its result is unboxed from Long.
			size = (Long) MOMLMisc.runOffMainThread(new SizeTask(this, newEPath));
		}

		return size;
	}

    public String pathToUrl(CallContext ctx, String ePathS) {
        String newEPath = MOMLMisc.combinePath(ctx.getRelativePath(), ePathS);
        String rPathS = getMomlContext().getResFileManager().calculateResPath(newEPath);
        String result = rPathS;

        if (rPathS.startsWith("embed:")) {
            String newScheme = "content://";
            String packageName = getWindowContext().getPackageName();

            // With no package name, an embed path is returned unchanged.
            if (MOMLMisc.isNotEmpty(packageName)) {
                int schemeLen = "embed:".length();
                result = newScheme;
                result += packageName;
                result += ".embed";

                if (schemeLen < rPathS.length()) {
                    String ePath = rPathS.substring(schemeLen);
                    result += ePath;
                }
            }
        } else if (rPathS.startsWith("storage:")) {
            String ePath = getMomlContext().getResFileManager().convertStoragePathToAbolutePath(
                    rPathS);
            if (ePath.startsWith("/")) {
                result = "file://" + ePath;
            }
        }

        return result;
    }
	
	/**
	 * Static setters let code holding a File instance record the outcome that scripts later read
	 * through success() and data().
	 */
	public static void setSuccess(File fileObj, boolean success) {
		fileObj.success = success;
	}

	public static boolean isSuccess(File fileObj) {
		return fileObj.success;
	}
	
	public boolean success() {
		return success;
	}

    public static void setData(File fileObj, String data) {
        fileObj.data = data;
    }

    public static String getData(File fileObj) {
        return fileObj.data;
    }

    public String data() {
        return data;
    }
	
	/**
	 * Unlike read and dir, this method does not join the path with the caller's relative path. It
	 * returns true even when the file already existed, because only the final exists() check
	 * decides the result.
	 */
	public boolean create(String wPathS) {
		boolean success = false;
		String path = getMomlContext().getResFileManager().convertStoragePathToAbolutePath(wPathS);
		
		try {
			java.io.File file = new java.io.File(path);
			// A path with no parent makes getParent return null, so the File constructor throws
			// NullPointerException, which is caught and yields false.
			String dirPath = file.getParent();
			java.io.File dir = new java.io.File(dirPath);
			dir.mkdirs();
			file.createNewFile();
			success = file.exists();
		} catch (Exception e) {
		}
		
		return success;
	}
	
	/**
	 * Replaces the whole file, since FileWriter opens it without append, and writes characters in
	 * the platform default charset; it returns false when the file can't be created or written.
	 */
	public boolean write(String wPathS, String data) {
		boolean success = false;
		String path =getMomlContext().getResFileManager().convertStoragePathToAbolutePath(wPathS);
		
		FileUtil.createParentDirs(path);
		
		java.io.File file = new java.io.File(path);

		// A createNewFile failure is only printed; canWrite below then comes back false and the
		// method reports false.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		
		try {
			if (file.canWrite()) {
				FileWriter fr = new FileWriter(file);
				fr.write(data);
				fr.flush();
				fr.close();
				success = true;
			}
		} catch (Exception e) {
		}
		
		return success;
	}
	
	/**
	 * Static bridge that gives outside code access to the private per-instance connection setup.
	 */
	public static URLConnection openUrlConnection(File fileObj, String urlStr) throws IOException {
		return fileObj.openUrlConnection(urlStr);
	}

    /**
     * The URL must use http or https, because the connection is cast to HttpURLConnection. A
     * timeout of -1 leaves the default connect timeout in place. The connection is returned
     * unconnected, with cookies already applied.
     */
    private URLConnection openUrlConnection(String urlStr) throws IOException {
        int timeout = getMomlContext().getApplicationInfo().getNetworkTimeout();
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        if (timeout != -1) {
            conn.setConnectTimeout(timeout);
        }

        // Cookies are matched against the URL without its query string, while the query parameters
        // are passed separately.
        String noQueryUrlStr = CookieHelper.stripQuery(urlStr);
        HashMap<String, String> queryMap = CookieHelper.parseQuery(urlStr);
        Set<Map.Entry<String, String>> param = null;

        if (queryMap != null) {
            param = queryMap.entrySet();
        }

        // getInstance runs before the static applyCookies, and its return value is not used.
        CookieHelper.getInstance(getMomlContext());
        CookieHelper.applyCookies(conn, noQueryUrlStr, param);

        return conn;
    }

	/**
	 * Copies only into "storage:" destinations; for any other destination it returns false without
	 * touching the source. Parent folders of the target are created before the source is opened.
	 */
	public boolean copy(CallContext ctx, String ePathSrc, String ePathDest) {
		boolean success = false;

        String newEPathDest = MOMLMisc.combinePath(ctx.getRelativePath(), ePathDest);
        String newEPathSrc = null;

		if (newEPathDest.startsWith("storage:")) {
			String ePath = getMomlContext().getResFileManager().convertStoragePathToAbolutePath(
					newEPathDest);
			newEPathSrc = MOMLMisc.combinePath(ctx.getRelativePath(), ePathSrc);
			String ePathSrcRPath = getMomlContext().getResFileManager().convertStoragePathToAbolutePath(
					newEPathSrc);

			FileUtil.createParentDirs(ePath);

			// An absolute source is streamed directly; writeStreamAndClose receives ownership of
			// the input stream.
			if (ePathSrcRPath.startsWith("/")) {
				java.io.File file = new java.io.File(ePathSrcRPath);

				try {
					if (file != null && file.canRead()) {
						InputStream src = new FileInputStream(file);
						success = FileUtil.writeStreamAndClose(ePath, src);
					}
				} catch (Exception e) {
				}
			} else {
				// An asset source is copied by CopyTask off the main thread, using the unconverted
				// source path and the absolute destination path.
				success = (Boolean) MOMLMisc.runOffMainThread(new CopyTask(this,
                        newEPathSrc, ePath));
			}
		}

        return success;
	}

    /**
     * Each call starts a new thread; the paths are passed as given, without joining them with the
     * relative path, and the callback named by fnPathS is wrapped in a ScriptObject.
     */
    public void copy(CallContext ctx, String ePathSrc, String ePathDest, String fnPathS) {
        ScriptObject sobj = new ScriptObject(ctx, fnPathS);
        Runnable r = new CopyAsyncTask(this, sobj, ePathSrc, ePathDest);
        new Thread(r).start();
    }

    /**
     * Asynchronous counterpart of readEx: it returns immediately, and ReadAsyncTask runs on its
     * own thread and reports through the callback.
     */
    public void read(CallContext ctx, String ePathS, String fnPathS) {
        ScriptObject sobj = new ScriptObject(ctx, fnPathS);
        Runnable r = new ReadAsyncTask(this, sobj, ePathS);
        new Thread(r).start();
    }

    /**
     * Target of the one-argument script "read", which keeps it apart from the two-argument
     * callback overload above.
     */
    public String readEx(CallContext ctx, String ePathS) {
        return read(ctx, ePathS);
    }

    /**
     * Directories are deleted through deleteDirectory and anything else through deleteFile; the
     * path is not joined with a relative path.
     */
    public boolean remove(String wPathS) {
		boolean success = false;
		String path = getMomlContext().getResFileManager().convertStoragePathToAbolutePath(wPathS);
		java.io.File file = new java.io.File(path);
		if (file.isDirectory()) {
			success = FileUtil.deleteDirectory(path);
		} else {
			success = FileUtil.deleteFile(path);
		}
		
		return success;
	}
	
	public String makePath(String ePathFolder, String name) {
		return makePath(ePathFolder, name, "");
	}
	
	/**
	 * For example, ("storage:/a/", "/b.", ".txt") becomes "storage:/a" + "/" + "b" + ".txt",
	 * giving "storage:/a/b.txt"; an empty ext adds no dot.
	 */
	public String makePath(String ePathFolder, String name, String ext) {
		ePathFolder = removeSlash(ePathFolder);
		
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		
		while (name.endsWith(".")) {
			name = name.substring(0, name.length() - 1);
		}
		
		while (ext.startsWith(".")) {
			ext = ext.substring(1);
		}
		
		if (ext.length() > 0) {
			ext = "." + ext;
		}
		
		return ePathFolder + "/" + name + ext;
	}
	
	/**
	 * Always exactly one trailing slash; for example, "a//" becomes "a/".
	 */
	public String addSlash(String path) {
		path = removeSlash(path);
		return path + "/";
	}
	
	/**
	 * Strips every trailing slash; for example, "a//" becomes "a", and "/" becomes "".
	 */
	public String removeSlash(String path) {
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		
		return path;
	}
	
	public String folderName(String path) {
		return MOMLMisc.getDirectoryPath(path);
	}
	
	/**
	 * Removes the extension only when the last dot follows the last slash, then trims trailing
	 * dots. For example, "a/b..txt" becomes "a/b." and then "a/b", "dir.v/file" is unchanged, and
	 * a path ending in "/" is returned as is.
	 */
	public String folderFileName(String path) {
		if (path.endsWith("/")) {
			return path;
		} else {
			int idx = path.lastIndexOf(".");
			int lastSlash = path.lastIndexOf("/");
			if (idx > lastSlash) {
				path = path.substring(0, idx);
			}
			
			while (path.endsWith(".")) {
				path = path.substring(0, path.length() - 1);
			}
		}
		
		return path;
	}

	public String fileExtName(String path) {
		return MOMLMisc.getFileName(path);
	}
	
	public String fileName(String path) {
		return MOMLMisc.getBaseName(path);
	}
	
	public String extName(String path) {
		return MOMLMisc.getFileExtension(path);
	}

	@Override
	public String getDefaultName() {
		return "file";
	}
	
	/**
	 * Builds the script API table once. Each entry gives the script name, an optional Java target
	 * (readEx for one-argument read), the argument count and two version strings. Overloads such
	 * as copy, read and makePath are told apart by argument count.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("file", "1.1.8", "1.0.8", "", File.class.getSuperclass());
			objApiInfo.registerMethod("copy", null, 2, "1.1.6", "1.1.6", "");
            objApiInfo.registerMethod("copy", null, 3, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("create", null, 1, "1.0.8", "1.0.8", "");
			objApiInfo.registerMethod("write", null, 2, "1.0.8", "1.0.8", "");
			objApiInfo.registerMethod("read", "readEx", 1, "1.0.8", "1.0.8", "");
            objApiInfo.registerMethod("read", null, 2, "1.1.8", "1.1.8", "");
            objApiInfo.registerMethod("data", null, 0, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("remove", null, 1, "1.0.8", "1.0.8", "");
			objApiInfo.registerMethod("dir", null, 3, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("folderName", null, 1, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("folderFileName", null, 1, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("fileExtName", null, 1, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("fileName", null, 1, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("extName", null, 1, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("makePath", null, 2, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("makePath", null, 3, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("removeSlash", null, 1, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("addSlash", null, 1, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("pathToUrl", null, 1, "1.1.4", "1.1.4", "");
			objApiInfo.registerMethod("size", null, 1, "1.1.6", "1.1.6", "");
			objApiInfo.registerMethod("success", null, 0, "1.1.8", "1.1.8", "");
		}
		
		return objApiInfo;
	}

}
