/*
 * Path schemes compared through MOMLMisc.isPathType. PathResolver considers only NONE paths as
 * possible DATASOURCE ids.
 */
package org.fenmevex.moml.core.framework;

/**
 * Kinds of resource path told apart by MOMLMisc.isPathType:
 * NONE has no scheme at all, BASEURL is a relative path resolved against the application base
 * url, EMBED is "embed:" (packaged assets), HTTP and HTTPS are web urls, STORAGE is "storage:"
 * (the application data folder).
 */
public enum PathType {
	NONE,
	BASEURL,
	EMBED,
	HTTP,
	HTTPS,
	STORAGE,
}
