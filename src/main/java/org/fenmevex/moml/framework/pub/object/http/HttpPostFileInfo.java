/*
 * Holds one upload file for a multipart request and supplies its name, media type, length and
 * contents. The constructor resolves the path once. A local file is only checked for read access
 * and is opened again for every stream, while any other resource is copied fully into memory.
 * Exactly one of localPath and contents is non-null, and the length and stream methods read
 * whichever is set.
 */
package org.fenmevex.moml.framework.pub.object.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.fenmevex.moml.core.framework.ResourceManager2;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * A file sent with an upload of the http object: the form field it belongs to, its name and
 * media type, and its contents. A local file (storage:) is read when it is sent; other
 * resources (embed:, http:) are read when the info is made, so their length is known.
 */
public class HttpPostFileInfo {
	private final String fileKey;
	private final String fileName;
	private final String contentType;
	private final String localPath;
	private final byte[] contents;

	/**
	 * @param path the resolved resource path of the file
	 * @param contentType its media type; empty for application/octet-stream
	 */
	public HttpPostFileInfo(ResourceManager2 resources, String fileKey, String path, String contentType)
			throws IOException {
		this.fileKey = fileKey;
		this.fileName = MOMLMisc.getFileName(path);
		// Both null and "" fall back to application/octet-stream.
		this.contentType = MOMLMisc.isNotEmpty(contentType) ? contentType : "application/octet-stream";

		String absolute = resources.convertStoragePathToAbolutePath(path);
		// A converted path starting with "/" is taken as a file on the device; anything else is
		// loaded as a resource.
		if (absolute.startsWith("/")) {
			if (!new java.io.File(absolute).canRead())
				throw new IOException("cannot read " + path);
			localPath = absolute;
			contents = null;
		} else {
			InputStream is = resources.getResource(resources.calculateResPath(path));
			if (is == null)
				throw new IOException("cannot read " + path);
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				// Copies in 8 KB chunks until read returns -1. The finally block closes the stream
				// even when a read throws.
				while ((n = is.read(buffer)) >= 0)
					bos.write(buffer, 0, n);
				contents = bos.toByteArray();
			} finally {
				is.close();
			}
			localPath = null;
		}
	}

	public String getFileKey() {
		return fileKey;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public int getContentLength() {
		// For a local file the length is read from the file at call time, not at construction.
		return localPath != null ? (int) new java.io.File(localPath).length() : contents.length;
	}

	/** A new stream over the contents; null when the file can no longer be opened. */
	public InputStream getFileContentsStream() {
		// Each call gives a new stream from the beginning, so the contents can be read more than
		// once; the caller closes it.
		if (localPath == null)
			return new ByteArrayInputStream(contents);
		try {
			return new FileInputStream(localPath);
		} catch (IOException e) {
			return null;
		}
	}
}
