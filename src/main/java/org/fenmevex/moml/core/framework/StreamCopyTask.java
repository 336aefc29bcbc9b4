/*
 * An AsyncTask that pumps the given input stream into the write end of a pipe, pipes[1], on a
 * background thread and then closes that end. doInBackground reads only pipes[1] and the input
 * stream; the other constructor arguments are simply stored in fields.
 */
package org.fenmevex.moml.core.framework;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Copies an input stream to a pipe in the background. */
public final class StreamCopyTask extends AsyncTask
{
	/** Our stream copier. */
	private final StreamUtils copier;

	/** The pipes used to connect the caller to the copier. */
	private final ParcelFileDescriptor[] pipes;

	private final Uri uri;

	private final String name;
	
	/** The options used to retrieve the stream. */
	private final Bundle options;
	
	/** The stream that supplies the data for our copier. */ 
	private final InputStream input;

	/** Constructs new instance.
	 * 
	 * @param copier	The StreamUtils instance used to copy the stream to the pipe.
	 * @param pipes		The pipes to use.
	 * @param uri		The URI of the stream.
	 * @param name		The stream name.
	 * @param opts		The options used to retrieve the stream.
	 * @param input		The stream for the data.
	 * */
	public StreamCopyTask(StreamUtils copier, ParcelFileDescriptor[] pipes, Uri uri, 
			String name, Bundle opts, InputStream input)
	{
		super();
		
		this.copier = copier;
		this.pipes = pipes;
		this.uri = uri;
		this.name = name;
		this.options = opts;
		this.input = input;
	}

	@Override
	protected final Object doInBackground(Object... params)
	{
		// copyStream closes the input and its own stream on the descriptor before returning, even
		// when reading or writing fails.
		StreamUtils.copyStream(pipes[1], input);
		try
		{
			// A failure to close is ignored, and the task always returns null.
			pipes[1].close();
		}
		catch (IOException e)
		{
		}
		return null;
	}
}
