/*
 * Sends HTTP requests through HttpURLConnection and packs the outcome (success flag, status code,
 * message, body text) into an HttpResult. getInputStream URL-encodes the request parameters,
 * putting them in the query string for GET or in the body for POST, and reads the body only for
 * 2xx responses. uploadFile builds a multipart/form-data body from two helpers, writeFormFields
 * and writeFileParts. Each helper runs twice: first with a null stream to count bytes for
 * fixed-length streaming, then with the real stream to write them. Both passes must yield the same
 * byte count, and cookies are applied through CookieHelper before any body is sent.
 */
package org.fenmevex.moml.framework.pub.object.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.fenmevex.moml.core.framework.CookieHelper;
import org.fenmevex.moml.core.framework.HttpResult;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.object.File;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class HttpTransfer {
	/**
	 * Used to initialise CookieHelper and to report network failures through setError.
	 */
	private MOMLContext context;

	public HttpTransfer (MOMLContext context) {
		this.context = context;
	}

	// http file upload
	private static String LINE_BREAK = "\r\n";
	private static String TWO_HYPHENS = "--";
	/**
	 * Each part opens with "--" plus this value, which is the form the multipart Content-Type
	 * header in uploadFile requires.
	 */
	private static String BOUNDARY = "--aB03xasdSfaDsfF43ad5ffa6sAd";

	/**
	 * Emits one form-data part per parameter and returns its byte count; when os is null it only
	 * counts. Any exception, such as a null value, is printed and the count reached so far is
	 * returned.
	 */
	private static int writeFormFields(DataOutputStream os, ArrayList<Map.Entry<String, String>> parameters) {
		int totalLength = 0;
		// check _charset_ field exist or not.
		boolean bCharset = false;
		Iterator<Map.Entry<String, String>> it = parameters.iterator();
		try {
			while (it.hasNext() == true) {
				Map.Entry<String, String> parameter = it.next();
				String key = parameter.getKey();
				if (key.equals("_charset_") == true) {
					bCharset = true;
					break;
				}
			}
			// A first pass has already checked for a _charset_ field; when present, the per-part
			// UTF-8 Content-Type line is left out.
			Iterator<Map.Entry<String, String>> iter = parameters.iterator();
			while (iter.hasNext() == true) {
				Map.Entry<String, String> parameter = iter.next();
				String key = parameter.getKey();
				String value = parameter.getValue();
				// Parameters with empty values produce no part at all and add nothing to the
				// count.
				if (value.length() <= 0) {
					continue;
				}
				
				String szBoundary =  TWO_HYPHENS + BOUNDARY + LINE_BREAK;
	            if (os != null) {
	            	os.writeBytes(szBoundary);
	            }
	            // writeBytes writes one byte per char, so length() equals the bytes sent; for
	            // example, 2 + 29 + 2 = 33 bytes per boundary line.
	            totalLength += szBoundary.length();

	            String szFieldHeader = "Content-Disposition: form-data; name=\"" + key + "\"" + LINE_BREAK;
	            if (os != null) {
	            	os.writeBytes(szFieldHeader);
	            }
	            totalLength += szFieldHeader.length();
	            
	            if (bCharset == false) {
	            	String szEncoding = "Content-Type: text/html; charset=UTF-8" + LINE_BREAK;
	            	if (os != null) {
	            		os.writeBytes(szEncoding);
	            	}
	            	totalLength += szEncoding.length();
	            }

	            String szNewLine = LINE_BREAK;
	            if (os != null) {
	            	os.writeBytes(szNewLine);
	            }
	            totalLength += szNewLine.length();

	            // Counted as UTF-8 bytes, not chars: "é" is one char but two bytes, and counting
	            // chars would fall short of the fixed length.
	            byte[] valueBytes = value.getBytes("utf-8");
	            if (os != null) {
	            	os.write(valueBytes);
	            }
	            totalLength += valueBytes.length;
	            
	            String szValueEndLine = LINE_BREAK;
	            if (os != null) {
	            	os.writeBytes(szValueEndLine);
	            }
	            totalLength += szValueEndLine.length();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return totalLength;
	}
	/**
	 * Emits one part per HttpPostFileInfo with its file key, file name and content type, and
	 * returns the part's byte count; a null request counts as zero.
	 */
	private static int writeFileParts(DataOutputStream os, HttpRequest request) {
		int totalLength = 0;
		try {
			if (request == null) {
				return totalLength;
			}
			
			// for file upload.
			Iterator<HttpPostFileInfo> iterPostFileInfo = request.getPostFileInfos().iterator();
			while (iterPostFileInfo.hasNext() == true) {
				String szBoundary =  TWO_HYPHENS + BOUNDARY + LINE_BREAK;
	            if (os != null) {
	            	os.writeBytes(szBoundary);
	            }
	            totalLength += szBoundary.length();

	            HttpPostFileInfo postFileInfo = iterPostFileInfo.next();
	            String szFilePartHeader = "Content-Disposition: form-data; name=\"" + postFileInfo.getFileKey() + "\"; filename=\"" + postFileInfo.getFileName() + "\"" + LINE_BREAK;
	            if (os != null) {
	            	os.writeBytes(szFilePartHeader);
	            }
	            totalLength += szFilePartHeader.length();
	            
	            String szContentType = "Content-Type: " + postFileInfo.getContentType() + LINE_BREAK;
	            // The extra CRLF is the blank line that ends the part headers.
	            szContentType += LINE_BREAK;
	            if (os != null) {
	            	os.writeBytes(szContentType);
	            }
	            totalLength += szContentType.length();
	            
	            // file part; when only measuring, the declared content length is counted instead
	            if (os != null) {
	            	InputStream fileInputStream = postFileInfo.getFileContentsStream();
	            	if (fileInputStream != null) {
	            		// The file is copied in 1 MiB chunks, and the stream is closed once fully
	            		// read.
	            		int bufferSize = 1024 * 1024;
	                    byte[] buffer = new byte[bufferSize];
	                    int bytesRead = -1;
	                    while ((bytesRead = fileInputStream.read(buffer, 0, bufferSize)) != -1) {
	                        os.write(buffer, 0, bytesRead);
	                        totalLength += bytesRead;
	                    }
	                    
	                    fileInputStream.close();
	            	}
	            } else {
	            	// The stream is not read while measuring, so it is still whole for the real
	            	// write; getContentLength must equal the bytes the stream yields, or the
	            	// fixed-length body fails to match.
	            	totalLength += postFileInfo.getContentLength();
	            }

	            String szFilePartEndLine = LINE_BREAK;
	            if (os != null) {
	            	os.writeBytes(szFilePartEndLine);
	            }
	            totalLength += szFilePartEndLine.length();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return totalLength;
	}

	/**
	 * Returns an HttpResult that starts out unsuccessful. A missing or empty URL returns it
	 * unchanged, without any connection.
	 */
	public HttpResult getInputStream(Http.REQMETHOD_TYPE type, HttpRequest request, int timeout) {
		HttpResult resultData = new HttpResult(request.getRequestId());

		if (request.getUrl() == null || request.getUrl().length() == 0) {
			return resultData;
		}

		HttpURLConnection connection = null;
	    try {
			StringBuffer sbUrl = new StringBuffer(request.getUrl() );
	    	
			StringBuffer postData = new StringBuffer();
	    	ArrayList<Map.Entry<String, String>> parameters = request.getParameters();
	    	if (parameters != null && parameters.size() > 0) {
	    		Iterator<Map.Entry<String, String>> it = parameters.iterator();
				boolean first = true;
				// Pairs are joined as name=value with "&"; for example, ("a","1 2") and ("b","x")
				// give "a=1+2&b=x".
				while (it.hasNext() == true) {
					if (first == false) {
						postData.append("&");
					}
					first = false;
					Map.Entry<String, String> parameter = it.next();
					String name = parameter.getKey();
					// An empty key appends its value raw and ends the loop, so every later
					// parameter is dropped.
					if ("".equals(name) == true) {
						postData.append(parameter.getValue());
						break;
					}
					
					String keyword = parameter.getValue();
					name = URLEncoder.encode(name, "utf-8");
					keyword = URLEncoder.encode(keyword, "utf-8");
					postData.append(name + "=" + keyword);
	    		}
	    	}

	    	// Only GET puts the encoded string in the URL; for POST it becomes the body unless the
	    	// request carries its own content.
	    	if (type == Http.REQMETHOD_TYPE.GET && parameters != null && parameters.size() > 0) {
				sbUrl.append("?");
				sbUrl.append(postData);
	    	}

	        if (sbUrl.toString().startsWith("https:")) {
	        	connection = (HttpURLConnection) new URL(sbUrl.toString()).openConnection();
	    		((HttpsURLConnection)connection).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
	        } else {
				connection = (HttpURLConnection) new URL(sbUrl.toString() ).openConnection();
	        }

			// A value of -1 keeps the default connect timeout; no read timeout is ever set here.
			if (timeout != -1){
				connection.setConnectTimeout(timeout); 
			}

			if (type == Http.REQMETHOD_TYPE.POST) {
				connection.setRequestMethod("post".toUpperCase(Locale.US));
		        connection.setDoOutput(true);
		    }

	        // The XML content type is sent as text/xml; otherwise the request's own type is used,
	        // falling back to form-urlencoded.
	        if (Http.CONTENT_TYPE_STR[Http.CONTENT_TYPE.XML.ordinal()].equals(request.getContentType()) == true) {
				connection.setRequestProperty("Content-Type", "text/xml");
			} else {
		        if (request.getContentType() != null && request.getContentType().length() > 0) {
					connection.setRequestProperty("Content-Type", request.getContentType());
				} else {
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
	        }

			// Each header entry is a name/value String[]; they are set after Content-Type, so an
			// entry may replace it.
			for (int i = 0; i < request.getHederFields().size(); i++) {
				String fieldInfo[] = (String[]) request.getHederFields().get(i);
				connection.setRequestProperty(fieldInfo[0], fieldInfo[1]);
			}
			
            // cookie.
            CookieHelper.getInstance(context);
            CookieHelper.applyCookies(connection, request.getUrl(), parameters);
	        connection.connect();

			if (type == Http.REQMETHOD_TYPE.POST) {				
				// The writer uses the platform default charset for the body text.
				OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
				String content = request.getContent();
				if (MOMLMisc.isNotEmpty(content) == true) {
					wr.write(content);
				} else {
					wr.write(postData.toString());
				}
				wr.flush();
				wr.close();
			}

			// Reaching this point counts as success; the response code below can still turn it
			// into a failure.
			resultData.setSuccess(true);

	        int code = connection.getResponseCode();
	        resultData.setResponseCode(code);
	        // anything other than a 2xx response is treated as an error
	        if (code / 100 != 2) {
	        	String errMsg = connection.getResponseMessage();
	        	resultData.setSuccess(false);
	        	resultData.setMessage(errMsg);
	        } else {
	            InputStream is = connection.getInputStream();
	            if (is != null) {
			         String data = File.getStringFromStream(is);
			         resultData.setData(data);
	            }
	        }
	    } catch (Exception e) {
			// Any exception is recorded as a "network" error holding the URL and the exception
			// text; the connection is disconnected in finally either way.
			StringBuffer sb = new StringBuffer(request.getUrl());
			sb.append(" (");
			sb.append(e.toString());
			sb.append(")");
	    	context.setError("network", null, sb.toString());

	    	resultData.setSuccess(false);
	    	resultData.setMessage(e.toString());
	    } finally {
	    	if (connection != null) {
	    		connection.disconnect();
	    	}
	    }
	    
	    return resultData;
	}
	
	/**
	 * Posts the request parameters and files as a single multipart/form-data body and returns the
	 * response text with its code and message.
	 */
	public HttpResult uploadFile(HttpRequest request) {
		HttpResult resultData = new HttpResult(request.getRequestId());
		HttpURLConnection connection = null;

		try {
			URL url = new URL(request.getUrl());
			if (url.getProtocol().equals("https")) {
				connection = (HttpURLConnection) url.openConnection();
				((HttpsURLConnection) connection)
						.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
			
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

            // cookie.
            CookieHelper.getInstance(context);
            CookieHelper.applyCookies(connection, request.getUrl(), request.getParameters());

			connection.setRequestMethod(Http.REQ_METHOS_TYPE_STR[Http.REQMETHOD_TYPE.POST
					.ordinal()]);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			// The request's own URL is sent as the Referer.
			connection.setRequestProperty("Referer", request.getUrl());
			for (int i = 0; i < request.getHederFields().size(); i++) {
				String fieldInfo[] = (String[]) request.getHederFields().get(i);
				connection.setRequestProperty(fieldInfo[0], fieldInfo[1]);
			}
			
			// file upload
			// closing boundary
			String szTailBoundary = TWO_HYPHENS + BOUNDARY + TWO_HYPHENS
					+ LINE_BREAK;
			
			// The measuring pass uses a null stream; the closing boundary adds 2 + 29 + 2 + 2 = 35
			// bytes to the total.
			int formFieldsSize = writeFormFields(null, request.getParameters());
			int fileFieldsSize = writeFileParts(null, request);
			int streamingLength = formFieldsSize + fileFieldsSize + szTailBoundary.length();
			
			// With a fixed length set, writing more or fewer bytes than streamingLength makes the
			// write or close fail with an IOException.
			connection.setFixedLengthStreamingMode(streamingLength);
			
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            
			// write form fields
            writeFormFields(outputStream, request.getParameters());
            // write file parts
            writeFileParts(outputStream, request);
            
           	outputStream.writeBytes(szTailBoundary);
            outputStream.flush();
            outputStream.close();
			
			StringBuffer data = new StringBuffer();
			DataInputStream inputStream = null;

			// An IOException while reading the response is swallowed and leaves success false.
			// finally still records whatever body was read, plus the code and message.
			try {
				inputStream = new DataInputStream(
						connection.getInputStream());

				String str;
				str = File.getStringFromStream(inputStream);
				data.append(str);

				inputStream.close();
				resultData.setSuccess(true);
			} catch (IOException e) {
			} finally {
				resultData.setData(data.toString());
				resultData.setResponseCode(connection.getResponseCode());
				resultData.setMessage(connection.getResponseMessage());
			}

		} catch (MalformedURLException ex) {
			resultData.setMessage(ex.getMessage());
			ex.printStackTrace();
		} catch (IOException ioe) {
			resultData.setMessage(ioe.getMessage());
			ioe.printStackTrace();
		}

		// The connection is released on both the normal path and the caught-exception path.
		if (connection != null) {
			connection.disconnect();
		}

		return resultData;
	}
}
