/*
 * Callback contract that receives page-loading states as plain strings.
 */
package org.fenmevex.moml.framework.pub.ui;

/**
 * Told by a MOMLWebViewClient how page loading goes: "ONPAGESTARTED", "ONLOADRESOURCE",
 * "ONPAGEFINISHED" or "ONFORMRESUBMISSION".
 */
public interface MOMLWebViewClientInterface {
	void notifyStatus(String status);
}
