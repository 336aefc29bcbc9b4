/*
 * Holds one http request: Http fills it and HttpTransfer reads it. The id and url are fixed at
 * construction. The parameter, header and file lists are created once and returned live, so
 * Http.takeRequest copies settings by adding straight into them.
 */
package org.fenmevex.moml.framework.pub.object.http;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

/**
 * One request of the http object as HttpTransfer sends it: the url, the form parameters (sent in
 * the query of a GET, as the body of a POST without content, or as form fields of an upload),
 * the content of a POST, extra header fields and the files of an upload.
 */
public class HttpRequest {
	private final int requestId;
	private final String url;
	private String content;
	private String contentType;
	/**
	 * A list of entries rather than a map keeps insertion order and allows the same name more than
	 * once.
	 */
	private final ArrayList<Map.Entry<String, String>> parameters = new ArrayList<Map.Entry<String, String>>();
	/**
	 * Kept in the order added; duplicate names are not merged.
	 */
	private final ArrayList<String[]> headerFields = new ArrayList<String[]>();
	private final ArrayList<HttpPostFileInfo> postFileInfos = new ArrayList<HttpPostFileInfo>();

	/**
	 * Http uses id 0 with a null url for its pending request; each request it sends gets its own
	 * id and url.
	 */
	public HttpRequest(int requestId, String url) {
		this.requestId = requestId;
		this.url = url;
	}

	public int getRequestId() {
		return requestId;
	}

	public String getUrl() {
		return url;
	}

	/** The body of a POST; when empty, the parameters are sent form-encoded instead. */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * "xml" (Http.CONTENT_TYPE_STR) for text/xml, another media type as it is, or null for a
	 * form.
	 */
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public ArrayList<Map.Entry<String, String>> getParameters() {
		return parameters;
	}

	/** A parameter with the name "" is sent as it is, without name and encoding. */
	public void addParameter(String name, String value) {
		parameters.add(new AbstractMap.SimpleEntry<String, String>(name, value));
	}

	/** Each field is {name, value}. */
	public ArrayList<String[]> getHederFields() {
		return headerFields;
	}

	public void addHeaderField(String name, String value) {
		headerFields.add(new String[] { name, value });
	}

	public ArrayList<HttpPostFileInfo> getPostFileInfos() {
		return postFileInfos;
	}

	public void addPostFileInfo(HttpPostFileInfo info) {
		postFileInfos.add(info);
	}
}
