/*
 * Describes one entry of a zip archive on local storage. readLocalHeader reads the entry's local
 * header to find where its data starts. openFileDescriptor then exposes that data as an
 * AssetFileDescriptor, but only for entries stored without compression. localHeaderOffset, length
 * and compressionMethod are public fields that this class never sets.
 */
package org.fenmevex.moml.core.framework;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/** A zip entry for a local file. */
public final class ZipLocalEntry
{
	/** The offset, in bytes, from the start of the zip file to the entry's local header. */
	public long localHeaderOffset;
	
	/** The length, in bytes, of the entry's file data. */
	public long length;
	
	/** The compression method of the entry's data. */
	public int compressionMethod;
	
	/** The local file that contains the actual data of this entry. */
	private File file;
	
	/** The byte offset to the entry's data. */
	private long dataOffset = -1;
	
	public ZipLocalEntry(File file)
	{
		this.file = file;
	}
	
	/** Retrieves the value of {@code dataOffset}.
	 * 
	 * @return	The value of {@code dataOffset}.
	 * */
	private long getDataOffset()
	{
		// Still -1 until readLocalHeader succeeds.
		return dataOffset;
	}

	/** Reads local header info.
	 * 
	 * @param zf The zip file.
	 * @param header A buffer large enough to contain the local header.
	 */
	public final void readLocalHeader(RandomAccessFile zf, ByteBuffer header)
	{
		try
		{
			long offset = localHeaderOffset;
			zf.seek(offset);

			// Reads as many bytes as the buffer's backing array holds, which must be at least the
			// 30-byte fixed header. The buffer must use little-endian order, as zip fields do, for
			// the signature and lengths to read correctly.
			zf.readFully(header.array());
			// local file header signature
			if (header.getInt(0) != 0x04034b50) throw new IOException();

			// fixed header size, then file name length and extra field length
			offset += 30;
			// Example: a header at offset 100 with a 10-byte name and 4 bytes of extra field puts
			// the data at 100 + 30 + 10 + 4 = 144. The mask reads each length as unsigned.
			offset += (header.getShort(26) & 0xFFFF);
			offset += (header.getShort(28) & 0xFFFF);
			
			this.dataOffset = offset;
		}
		catch (FileNotFoundException e)
		{
			// On any failure dataOffset keeps its previous value.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/** Indicates whether the data is stored uncompressed. */
	public final boolean isStored()
	{
		return this.compressionMethod == 0;
	} 
	
	/** Opens a file descriptor for this entry, offset to the location of its data.
	 * If the entry is not stored uncompressed, or the file cannot be opened,
	 * null is returned. */
	public final AssetFileDescriptor openFileDescriptor()
	{
		AssetFileDescriptor ret = null;
		if (this.compressionMethod == 0)
		{
			try
			{
				ParcelFileDescriptor pfd = ParcelFileDescriptor.open(this.file, ParcelFileDescriptor.MODE_READ_ONLY);
				// The descriptor starts at the data offset and spans length bytes, so readers see
				// only this entry's raw bytes.
				ret = new AssetFileDescriptor(pfd, getDataOffset(), this.length);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/** Gets the file of this zip entry.
	 * @return	The file of this zip entry.
	 * */
	public final File getFile()
	{
		return file;
	}
}
