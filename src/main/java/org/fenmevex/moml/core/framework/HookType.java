package org.fenmevex.moml.core.framework;

/**
 * The actions a web view's LINK hook gives a URL: a command run instead of loading it, actions
 * run when its page starts or finishes, and script files run in the finished page.
 */
public enum HookType {
	CMD, ONSTART, ONFINISH, JSPLUGIN
}
