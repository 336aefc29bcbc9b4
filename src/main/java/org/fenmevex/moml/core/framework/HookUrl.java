package org.fenmevex.moml.core.framework;

import java.util.HashMap;

import org.fenmevex.moml.framework.pub.ui.MOMLWebViewClient;

/**
 * A LINK of a web view's LINKMAP: the URL pattern and what to do for URLs that match it
 * (attributes cmd, onStart, onFinish, jsPlugin, and delay in milliseconds).
 */
public final class HookUrl {

	public String cmd;
	public String onStart;
	public String onFinish;
	public String jsPlugin;
	public int delay;

	private String pattern;

	/** Made by the client whose hook it is; the byte only marks that maker's call. */
	public HookUrl(MOMLWebViewClient client, byte unused) {
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * Takes the LINK element's attributes; a delay that is not a whole number counts as none.
	 */
	public void setAttributes(HashMap attributes) {
		cmd = (String) attributes.get("cmd");
		onStart = (String) attributes.get("onStart");
		onFinish = (String) attributes.get("onFinish");
		jsPlugin = (String) attributes.get("jsPlugin");
		delay = 0;
		String value = (String) attributes.get("delay");
		if (value != null) {
			try {
				delay = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				delay = 0;
			}
		}
	}
}
