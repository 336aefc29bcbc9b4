/*
 * Static helper that drains an InputStream into the file behind a ParcelFileDescriptor in 8 KB
 * chunks. The constructors create an instance that holds no state.
 */
package org.fenmevex.moml.core.framework;

import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Copies input streams to pipes. */
public final class StreamUtils
{	
	private StreamUtils() {}

	/** Constructs new instance; the argument is not used. */
	public StreamUtils(byte ignored)
	{
		this();
	}

	//----------------------- Copy individual streams to output -----------------------
    /** Copies the InputStream is to a Pipe, then closes both.
     * @param output - the output file descriptor
     * @param is - the input stream
     */
	public static void copyStream(ParcelFileDescriptor output, InputStream is)
	{		
	    byte[] buffer = new byte[8192];
	    int n;

	    FileOutputStream os = new FileOutputStream(output.getFileDescriptor());
        try
        {
			// read returns -1 at end of stream, which ends the loop. An IOException ends the copy
			// early and leaves whatever was already written in place.
			while ((n = is.read(buffer)) >= 0)
			{
			    os.write(buffer, 0, n);
			}
		}
        catch (IOException e)
        {
            // ignore
        }
        finally
        {
        	// Both closes run in finally, each with its own guard, so a failure closing the input
        	// still lets the output close.
        	try {is.close(); } catch (IOException e) {}
        	try {os.close(); } catch (IOException e) {}
        }
	}
}
