/*
 * Builds an index once, at construction, from entry paths to their zip file and local header data.
 * It does this by walking each zip's local headers, so later lookups never rescan a file. open
 * reopens the owning zip on every call and closes it together with the stream it returns. openFd
 * passes the descriptor work to the stored ZipLocalEntry. Because entries and zipOfEntry are keyed
 * by the same path, a later zip replaces both maps' values together.
 */
package org.fenmevex.moml.core.framework;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Resources that are not in the APK's assets, read from the app's expansion zip files (main and
 * patch obb). Entries of a later file replace those of an earlier one with the same path.
 */
public class ResFallbackManager {
	private final HashMap<String, ZipLocalEntry> entries = new HashMap<String, ZipLocalEntry>();
	/**
	 * Maps each path to the zip that holds its entry; open needs the file to reopen it.
	 */
	private final HashMap<String, File> zipOfEntry = new HashMap<String, File>();

	/**
	 * Indexes the given zip files in order; files that do not exist are skipped.
	 */
	public ResFallbackManager(File... zips) throws IOException {
		for (File zip : zips) {
			if (zip != null && zip.isFile()) {
				index(zip);
			}
		}
	}

	/** Walks the local headers in file order; sizes left to a data descriptor come from the central directory. */
	private void index(File zip) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(zip, "r");
		ZipFile zf = new ZipFile(zip);
		try {
			ByteBuffer header = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
			long offset = 0;
			// A local header has 30 fixed bytes. The walk stops when fewer bytes remain, or at the
			// first signature that is not a local header, which in a normal zip is where the
			// central directory starts.
			while (offset + 30 <= raf.length()) {
				raf.seek(offset);
				raf.readFully(header.array());
				if (header.getInt(0) != 0x04034b50) {
					break;
				}
				byte[] name = new byte[header.getShort(26) & 0xFFFF];
				raf.readFully(name);
				String entryName = new String(name, "UTF-8");
				ZipEntry ze = zf.getEntry(entryName);
				boolean descriptor = (header.getShort(6) & 0x08) != 0;
				// Flag bit 3 means the header's size field may be zero, so the size is taken from
				// the central directory entry. With no such entry the header's own field is used.
				// The mask reads that field as an unsigned 32-bit value.
				long compressed = descriptor && ze != null ? ze.getCompressedSize() : header.getInt(18) & 0xFFFFFFFFL;

				ZipLocalEntry entry = new ZipLocalEntry(zip);
				entry.localHeaderOffset = offset;
				entry.compressionMethod = header.getShort(8) & 0xFFFF;
				entry.length = compressed;
				entry.readLocalHeader(raf, header);
				// Directory entries, whose names end in '/', are walked over but not indexed, so
				// open and openFd never find them.
				if (!entryName.endsWith("/")) {
					entries.put(entryName, entry);
					zipOfEntry.put(entryName, zip);
				}

				// The next header starts after the 30 fixed bytes, the name, the extra field and
				// the compressed data.
				offset += 30 + name.length + (header.getShort(28) & 0xFFFF) + compressed;
				if (descriptor) {
					raf.seek(offset);
					// The data descriptor holds 12 bytes of crc and sizes, plus 4 more when it
					// starts with its optional signature. readInt is big-endian, so that signature
					// is compared in byte-swapped order.
					offset += raf.readInt() == 0x504b0708 ? 16 : 12;
				}
			}
		} finally {
			zf.close();
			raf.close();
		}
	}

	/**
	 * Removes every leading '/', so "/a/b" and "a/b" find the same entry.
	 */
	private static String strip(String path) {
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	public InputStream open(String path) throws IOException {
		String name = strip(path);
		File zip = zipOfEntry.get(name);
		if (zip == null) {
			return null;
		}
		// Null means no indexed entry has that path. Otherwise each call opens its own ZipFile,
		// and closing the returned stream closes that ZipFile too.
		final ZipFile zf = new ZipFile(zip);
		return new java.io.FilterInputStream(zf.getInputStream(zf.getEntry(name))) {
			@Override
			public void close() throws IOException {
				super.close();
				zf.close();
			}
		};
	}

	/**
	 * Only entries stored uncompressed can be opened as a file descriptor; others give null.
	 */
	public AssetFileDescriptor openFd(String path) {
		ZipLocalEntry entry = entries.get(strip(path));
		return entry == null ? null : entry.openFileDescriptor();
	}
}
