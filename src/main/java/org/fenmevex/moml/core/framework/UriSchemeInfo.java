/*
 * Immutable holder: the three strings are set once by the constructor and read through public
 * final fields. No value is checked, so any of them may be null.
 */
package org.fenmevex.moml.core.framework;

/**
 * A URISCHEME row of appLauncher's scheme table: the URI scheme, the name of the application
 * that opens it and that application's package.
 */
public final class UriSchemeInfo {
	public final String scheme;
	public final String name;
	public final String packageName;

	public UriSchemeInfo(String scheme, String name, String packageName) {
		this.scheme = scheme;
		this.name = name;
		this.packageName = packageName;
	}
}
