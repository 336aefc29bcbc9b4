package org.fenmevex.moml.core.framework;

/**
 * The outcome of one request of the http object (HttpTransfer): whether a 2xx answer came, its
 * status code, the body of the answer and the status or error message.
 */
public final class HttpResult {
	private final int requestId;
	private boolean success;
	private int responseCode = -1;
	private String data = "";
	private String message = "";

	public HttpResult(int requestId) {
		this.requestId = requestId;
	}

	public int getRequestId() {
		return requestId;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/** The HTTP status code; -1 when no answer came. */
	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data != null ? data : "";
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message != null ? message : "";
	}
}
