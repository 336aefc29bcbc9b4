/*
 * Static helpers that query, create, write, copy and delete files and folders given as path
 * strings. Writers call createParentDirs first and then open an output stream. On an IOException
 * they print the stack trace, delete the partial file and return false. Deletion recurses through
 * folders via deleteTree without following symbolic links. Null paths do nothing or return false.
 */
package org.fenmevex.moml.core.framework;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * File helpers for the resource cache and the script file objects. Writers create missing
 * parent folders themselves; failures are reported by the return value, never thrown.
 */
public final class FileUtil {
	public FileUtil() {
	}

	//----------------------- queries -----------------------

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Unlike the other helpers this is an instance method, so it needs a FileUtil object.
	 */
	public boolean existsDir(String path) {
		return path != null && new File(path).isDirectory();
	}

	public static boolean isMediaMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Opens the file name in the folder dir, or returns null when it cannot be opened. The
	 * stream supports mark and reset.
	 */
	public static InputStream readFile(String dir, String name) {
		// A null dir makes name resolve on its own, as File(String, String) does.
		File file = new File(dir, name);
		try {
			return new FileStreamWrapper(file.getPath(), new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	//----------------------- folders -----------------------

	/** Creates the folder path and its missing parents. */
	public static void createDirectory(String dirPath) {
		if (dirPath != null)
			new File(dirPath).mkdirs();
	}

	/** Creates the missing parent folders of the file path. */
	public static void createParentDirs(String filePath) {
		if (filePath == null)
			return;
		// getAbsoluteFile gives a bare name such as "x.txt" the working folder as its parent
		// instead of null.
		File parent = new File(filePath).getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
	}

	/** Same as createParentDirs. */
	public static void createDirectories(String filePath) {
		createParentDirs(filePath);
	}

	/**
	 * Creates the folders named by the path up to its last '/': "a/b/" creates a/b, "a/b/c.txt"
	 * creates a/b as well.
	 */
	public static void makeDirs(String path) {
		if (path == null)
			return;
		// A slash at index 0, as in "/x", or no slash at all creates nothing.
		int slash = path.lastIndexOf('/');
		if (slash > 0)
			new File(path.substring(0, slash)).mkdirs();
	}

	/**
	 * Makes the file path ready to be written anew: its folders exist and no old file is left.
	 */
	public static void prepareFile(String filePath) {
		if (filePath == null)
			return;
		createParentDirs(filePath);
		File file = new File(filePath);
		// Only a regular file is deleted; a folder at that path is left in place.
		if (file.isFile())
			file.delete();
	}

	//----------------------- writing -----------------------

	/**
	 * Writes the rest of the stream to the file, replacing it. The stream is left open. On
	 * failure the partly written file is removed and false is returned.
	 */
	public static boolean writeStream(String path, InputStream is) {
		if (path == null || is == null)
			return false;
		createParentDirs(path);
		OutputStream os = null;
		try {
			os = new FileOutputStream(path);
			copyStream(is, os);
			// Closing inside the try makes a failed flush on close count as a failure, and nulling
			// os keeps finally from closing it a second time.
			os.close();
			os = null;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(os);
		}
		// Reached only on failure: the incomplete file is removed.
		new File(path).delete();
		return false;
	}

	/**
	 * Writes the stream to the file like writeStream, then closes the stream.
	 */
	public static boolean writeStreamAndClose(String path, InputStream is) {
		try {
			return writeStream(path, is);
		} finally {
			// The input is closed even when writeStream returns false or throws.
			closeQuietly(is);
		}
	}

	public static void copyStreamToFile(String path, BufferedInputStream is) {
		writeStreamAndClose(path, is);
	}

	/**
	 * Same failure handling as writeStream: the whole array is written, and a failed write leaves
	 * no file behind.
	 */
	public static boolean writeFile(String path, byte[] data) {
		if (path == null || data == null)
			return false;
		createParentDirs(path);
		OutputStream os = null;
		try {
			os = new FileOutputStream(path);
			os.write(data);
			os.close();
			os = null;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(os);
		}
		new File(path).delete();
		return false;
	}

	/** Copies the file src to dst, creating the folders of dst. */
	public static void copy(String src, String dst) {
		// Copying a file onto itself is skipped, since opening the output would truncate the
		// source before it is read.
		if (src == null || dst == null || new File(src).getAbsoluteFile().equals(new File(dst).getAbsoluteFile()))
			return;
		try {
			// A missing src throws FileNotFoundException here, and nothing is written.
			writeStreamAndClose(dst, new FileInputStream(src));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Same as copy. */
	public static void copyFile(String src, String dst) {
		copy(src, dst);
	}

	//----------------------- deleting -----------------------

	/** Deletes the file, or the folder with everything in it. */
	public static void delete(String path) {
		if (path != null)
			deleteTree(new File(path));
	}

	/** Deletes the folder with everything in it. */
	public static void deleteDir(String path) {
		delete(path);
	}

	public static void deleteFiles(ArrayList<String> paths) {
		if (paths == null)
			return;
		for (int i = 0; i < paths.size(); i++)
			delete(paths.get(i));
	}

	/** Deletes the file; true when it is gone. */
	public static boolean deleteFile(String path) {
		if (path == null)
			return false;
		File file = new File(path);
		// Also true when the file did not exist to begin with.
		return file.delete() || !file.exists();
	}

	/** Deletes the folder with everything in it; true when it is gone. */
	public static boolean deleteDirectory(String path) {
		if (path == null)
			return false;
		File dir = new File(path);
		// deleteTree fails on a folder if any child could not be removed, because File.delete
		// refuses a folder that is not empty.
		return deleteTree(dir) || !dir.exists();
	}

	private static boolean deleteTree(File file) {
		// Links are removed themselves and never followed into the folder they point to.
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			// listFiles returns null on an I/O error; the folder's own delete then fails.
			File[] children = file.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++)
					deleteTree(children[i]);
			}
		}
		return file.delete();
	}

	//----------------------- streams -----------------------

	private static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// Copies in 8192-byte chunks until read returns -1; a read of 0 just loops again.
		while ((n = is.read(buffer)) >= 0)
			os.write(buffer, 0, n);
	}

	public static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				// Close errors are swallowed, since callers use this in finally blocks after their
				// result is settled.
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
