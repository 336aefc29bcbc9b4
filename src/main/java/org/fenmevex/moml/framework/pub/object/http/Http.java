/*
 * Carries out script HTTP calls. Settings made before a request gather in one pending HttpRequest.
 * Each request call copies them into a fresh request with the next id, clears the pending one, and
 * hands the copy to HttpTransfer. The transfer runs either synchronously through runOffMainThread
 * or on a new worker thread. In both cases the outcome is stored in result, which success,
 * responseCode, data, message and requestId read. For a threaded request, result is set on the
 * main thread just before the end script runs.
 */
package org.fenmevex.moml.framework.pub.object.http;

import java.io.IOException;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.HttpResult;
import org.fenmevex.moml.core.framework.ResultProvider;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.ScriptObject;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The "http" script object: GET, POST and multipart uploads through HttpTransfer.
 *
 * addParameter, addHeader, addFile and contentType prepare the next request; starting a request
 * takes them and leaves the next one empty again. get(url) and post(url, content) wait for the
 * answer and give its body ("" when it failed); get(url, endScript), post(url, content,
 * endScript) and upload(url, endScript) give the request id at once, send on their own thread
 * and run the end script on the main thread when the answer is there. After a request success,
 * responseCode, data, message and requestId tell its outcome.
 */
public class Http extends DeviceBase {
	public enum REQMETHOD_TYPE {
		GET, POST
	}

	/** Content types the request knows by name; see CONTENT_TYPE_STR. */
	public enum CONTENT_TYPE {
		XML
	}

	/**
	 * Same order as REQMETHOD_TYPE, so a value's ordinal picks its name.
	 */
	public static final String[] REQ_METHOS_TYPE_STR = { "GET", "POST" };
	public static final String[] CONTENT_TYPE_STR = { "xml" };

	public static ObjectApiInfo objApiInfo;

	private final HttpTransfer transfer;
	/**
	 * Ids start at 1 because takeRequest pre-increments, which leaves 0 for the pending
	 * placeholder and the initial result.
	 */
	private int lastRequestId;
	private HttpRequest next;
	/**
	 * Until a request finishes, the accessors read this placeholder made with 0.
	 */
	private HttpResult result = new HttpResult(0);

	public Http(MOMLContext momlContext) {
		super(momlContext);
		transfer = new HttpTransfer(momlContext);
	}

	public static ObjectApiInfo getObjectApiInfo() {
		// Built once and cached in the static field. Arities count script arguments only, not the
		// CallContext: get with 2 is get(cc, url, endScript), and addFile with 3 is addFile(cc,
		// key, path, contentType).
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("http", "1.1.8", "1.1.8", "", Http.class.getSuperclass());
			objApiInfo.registerMethod("get", null, 1, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("get", null, 2, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("post", null, 2, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("post", null, 3, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("upload", null, 2, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("addParameter", null, 2, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("addHeader", null, 2, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("addFile", null, 3, "1.1.8", "1.1.8", "");
			objApiInfo.registerProperty("contentType", null, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("success", null, 0, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("responseCode", null, 0, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("data", null, 0, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("message", null, 0, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("requestId", null, 0, "1.1.8", "1.1.8", "");
		}
		return objApiInfo;
	}

	@Override
	public String getDefaultName() {
		return "http";
	}

	//----------------------- the next request -----------------------

	private HttpRequest takeRequest(String url) {
		// The pending request's id (0) and url (null) are final, so a new request is built and the
		// settings are copied into it. Clearing next means parameters, headers, files and
		// contentType must all be set again before every request.
		HttpRequest request = pending();
		next = null;
		HttpRequest taken = new HttpRequest(++lastRequestId, url);
		taken.setContentType(request.getContentType());
		taken.getParameters().addAll(request.getParameters());
		taken.getHederFields().addAll(request.getHederFields());
		taken.getPostFileInfos().addAll(request.getPostFileInfos());
		return taken;
	}

	private HttpRequest pending() {
		// Created lazily, so adding a setting or reading contentType always has a request to work
		// on.
		if (next == null)
			next = new HttpRequest(0, null);
		return next;
	}

	public void addParameter(String name, String value) {
		pending().addParameter(name, value);
	}

	public void addHeader(String name, String value) {
		pending().addHeaderField(name, value);
	}

	/**
	 * Adds a file to the next upload; false (and a "file" error) when it cannot be read.
	 */
	public boolean addFile(CallContext cc, String key, String path, String contentType) {
		// A relative path is resolved against the calling script's location.
		String resolved = MOMLMisc.combinePath(cc.getRelativePath(), path);
		try {
			// The HttpPostFileInfo constructor throws IOException when the file cannot be read,
			// and in that case nothing is added.
			pending().addPostFileInfo(new HttpPostFileInfo(getMomlContext().getResFileManager(), key, resolved, contentType));
			return true;
		} catch (IOException e) {
			getMomlContext().setError("file", null, e.getMessage());
			return false;
		}
	}

	public String getContentType() {
		String type = pending().getContentType();
		// No type set (null) is reported to scripts as "".
		return type != null ? type : "";
	}

	public void setContentType(String contentType) {
		pending().setContentType(contentType);
	}

	//----------------------- requests -----------------------

	public String get(String url) {
		return send(REQMETHOD_TYPE.GET, takeRequest(url));
	}

	public int get(CallContext cc, String url, String endScript) {
		return start(REQMETHOD_TYPE.GET, takeRequest(url), new ScriptObject(cc, endScript));
	}

	public String post(String url, String content) {
		HttpRequest request = takeRequest(url);
		request.setContent(content);
		return send(REQMETHOD_TYPE.POST, request);
	}

	public int post(CallContext cc, String url, String content, String endScript) {
		HttpRequest request = takeRequest(url);
		request.setContent(content);
		return start(REQMETHOD_TYPE.POST, request, new ScriptObject(cc, endScript));
	}

	/** Sends the parameters and files as multipart/form-data. */
	public int upload(CallContext cc, String url, String endScript) {
		// A null method makes execute choose HttpTransfer.uploadFile.
		return start(null, takeRequest(url), new ScriptObject(cc, endScript));
	}

	private HttpResult execute(REQMETHOD_TYPE type, HttpRequest request) {
		if (type == null)
			return transfer.uploadFile(request);
		// Only GET and POST pass the application's network timeout.
		return transfer.getInputStream(type, request, getMomlContext().getApplicationInfo().getNetworkTimeout());
	}

	/** Sends off the main thread and waits; the answer's body, "" when the request failed. */
	private String send(final REQMETHOD_TYPE type, final HttpRequest request) {
		HttpResult answer = (HttpResult) MOMLMisc.runOffMainThread(new ResultProvider() {
			@Override
			public Object get() {
				return execute(type, request);
			}
		});
		// A null answer from runOffMainThread becomes a failed result under the request's id, so
		// result never holds null.
		if (answer == null) {
			answer = new HttpResult(request.getRequestId());
			answer.setMessage("request failed");
		}
		result = answer;
		// Gives the body only on success; the full outcome stays in result.
		return answer.isSuccess() ? answer.getData() : "";
	}

	private int start(final REQMETHOD_TYPE type, final HttpRequest request, final ScriptObject endScript) {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpResult answer;
				// A RuntimeException from the transfer becomes a failed result carrying its text,
				// so the end script still runs.
				try {
					answer = execute(type, request);
				} catch (RuntimeException e) {
					answer = new HttpResult(request.getRequestId());
					answer.setMessage(e.toString());
				}
				final HttpResult done = answer;
				// result is written on the main thread just before the script runs, so the script
				// reads its own answer. With several requests in flight, result holds whichever
				// answer was posted last, and requestId tells which one it is.
				getMomlContext().mainUIHandler.post(new Runnable() {
					@Override
					public void run() {
						result = done;
						endScript.runScript();
					}
				});
			}
		}, "http");
		worker.start();
		// Returns at once, before the worker has sent anything.
		return request.getRequestId();
	}

	//----------------------- the last answer -----------------------

	public boolean success() {
		return result.isSuccess();
	}

	public int responseCode() {
		return result.getResponseCode();
	}

	public String data() {
		return result.getData();
	}

	public String message() {
		return result.getMessage();
	}

	public int requestId() {
		return result.getRequestId();
	}
}
