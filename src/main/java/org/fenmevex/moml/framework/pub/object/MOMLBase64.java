/*
 * Provides script-level Base64 conversion for strings and files. encode and decode convert text
 * through the platform default charset and keep their last result in public fields. read loads a
 * file named by a URI and returns it encoded. write decodes Base64 text and stores the bytes at a
 * storage path converted to an absolute path, creating the file if it does not exist.
 */
package org.fenmevex.moml.framework.pub.object;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.FileUtil;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

/**
 *  Base64 데이터 Decode,Encode 기능을 수행 한다.
 */
@SuppressLint("NewApi")
public class MOMLBase64 extends DeviceBase {
	public static final String TAG = "MOMLBase64";
	public static final String CLASS_NAME = MOMLBase64.class.getName();
	public String base64EncodeStr = null;
	public String base64DecodeStr = null;

	public MOMLBase64(MOMLContext ctx) {
		super(ctx);
	}
	
	/**
	 * Reads 1024-byte chunks into a growing buffer until read returns -1. If reading throws, the
	 * bytes gathered so far are still encoded. DEFAULT output includes line breaks.
	 */
	static public String getBase64StringFromStream(InputStream inputStream) {
		ByteArrayBuffer imgByteArray = new ByteArrayBuffer(0);
		int byteReadSize = 0;
		byte[] readByte = new byte[1024];

		try {
			while (true) {
				byteReadSize = inputStream.read(readByte);
				if (-1 == byteReadSize) {
					break;
				}
				imgByteArray.append(readByte, 0, byteReadSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Base64.encodeToString(imgByteArray.toByteArray(),Base64.DEFAULT);
	}

	/* object api info */
	public static ObjectApiInfo objApiInfo = null;

	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("base64",
					"1.1.0", "1.1.0", "", MOMLBase64.class.getSuperclass());
			// The third argument counts script-supplied arguments. read takes one, a URI, so the
			// CallContext parameter is not counted.
			objApiInfo.registerMethod("encode", "encode", 1, "1.1.0", "1.1.0",
					"");
			objApiInfo.registerMethod("decode", "decode", 1, "1.1.0", "1.1.0",
					"");
			objApiInfo.registerMethod("read", null, 1, "1.1.7", "1.1.7", "");
			objApiInfo.registerMethod("write", null, 2, "1.1.7", "1.1.7", "");
		}
		return objApiInfo;
	}

	@Override
	public String getDefaultName() {
		return "base64";
	}

	public String decode(String books) {
		base64DecodeStr = new String(Base64.decode(books,Base64.DEFAULT));
		return base64DecodeStr;

	}

	public String encode(String books) {
		base64EncodeStr = Base64.encodeToString(books.getBytes(),
				Base64.DEFAULT);
		return base64EncodeStr;
	}

	public String read(CallContext ctx, String uri) {
		// The stream is closed in finally whether or not encoding succeeds.
		InputStream is = File.getInputStream(ctx, uri);
		try {
			return getBase64StringFromStream(is);
		} finally {
			FileUtil.closeQuietly(is);
		}
	}

	public boolean write(String uri, String data) {
		boolean ret = false;

		String absolutePath = getMomlContext().getResFileManager().convertStoragePathToAbolutePath(uri);
		FileUtil.createDirectories(absolutePath);

		java.io.File file = new java.io.File(absolutePath);
		if (file.exists() == false) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			// Nothing is written and false is returned when the file could not be created or is
			// not writable. Invalid Base64 or a write error also ends in false through the catch.
			if(file.canWrite()){
				FileOutputStream fileOutputStream = new FileOutputStream(file);
	
				byte[] decodeData = Base64.decode(data,Base64.DEFAULT);
				fileOutputStream.write(decodeData);
				fileOutputStream.flush();
				fileOutputStream.close();
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
}
