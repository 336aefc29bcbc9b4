/*
 * Single-method callback that receives loading progress as an integer.
 */
package org.fenmevex.moml.framework.pub.ui;

/**
 * Shows how far a web view has loaded its page or a download, from 0 to 100; 100 ends it.
 */
public interface MOMLWebViewLoadingProgress {
	void setProgress(int progress);
}
