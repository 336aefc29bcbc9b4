/*
 * Immutable set of three version strings (modified, added, deleted) that ObjectApiInfo attaches to
 * each registered method or property and to each info object.
 */
package org.fenmevex.moml.framework.pub.objectapi;

public class ObjectApiVersion {
	private String modifiedVersion;
	private String addedVersion;
	private String deletedVersion;
	
	public ObjectApiVersion(String modifiedVersion, String addedVersion, String deletedVersion) {
		super();
		this.modifiedVersion = modifiedVersion;
		this.addedVersion = addedVersion;
		this.deletedVersion = deletedVersion;
	}
	
	/**
	 * Two versions are equal only when all three strings match by String.equals, so separate
	 * objects built from the same strings compare equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || !(other instanceof ObjectApiVersion)) {
			return false;
		}
		
		ObjectApiVersion otherApi = (ObjectApiVersion)other;
		if (!modifiedVersion.equals(otherApi.modifiedVersion)) {
			return false;
		}
		if (!addedVersion.equals(otherApi.addedVersion)) {
			return false;
		}
		if (!deletedVersion.equals(otherApi.deletedVersion)) {
			return false;
		}
		
		return true;
	}
	
	public String getAddedVersion() {
		return addedVersion;
	}
	
	public String getDeletedVersion() {
		return deletedVersion;
	}
	
	public String getModifiedVersion() {
		return modifiedVersion;
	}
}
