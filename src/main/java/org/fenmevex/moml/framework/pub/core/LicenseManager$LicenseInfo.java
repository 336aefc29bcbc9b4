/*
 * Holds the one status string that LicenseManager reports; it is set once in the constructor and
 * afterwards only read.
 */
package org.fenmevex.moml.framework.pub.core;

/**
 * Result of LicenseManager.getLicenseInfo: the status string of the license entry, "trial"
 * while a trial period runs, or "fail".
 */
public class LicenseManager$LicenseInfo {
	private final String status;

	public LicenseManager$LicenseInfo(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
}
