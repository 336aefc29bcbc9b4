/*
 * Holds one reported error: a code, an optional description and a detail. Only the description can
 * change afterwards, which lets the reporter fill it in. report is a shortcut that builds the
 * two-argument form and hands it to the context's error manager.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * One error for the error reporter: a code such as "xml.parse", a description (filled from the
 * code by the reporter when empty) and a detail such as the file or call that failed.
 */
public final class MOMLError {
	private String errorCode;
	private String errorDesc;
	private String errorDetail;

	public MOMLError(String errorCode, String errorDetail) {
		// The description starts as null for the reporter to fill.
		this(errorCode, null, errorDetail);
	}

	public MOMLError(String errorCode, String errorDesc, String errorDetail) {
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
		this.errorDetail = errorDetail;
	}

	/**
	 * Queues a new error with the given code and detail on the context's error reporter.
	 */
	public static void report(MOMLContext context, String errorCode, String errorDetail) {
		context.getErrorManager().reportError(new MOMLError(errorCode, errorDetail));
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}

	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}

	public String getErrorDetail() {
		return errorDetail;
	}
}
