// Stand-in for the ad SDK's AdlibConfig: the icon alignments and 3D ad kinds its callers name.
package com.rentanix.adlib;

public class AdlibConfig {

	public enum IconAlign {
		BOTTOM_LEFT, BOTTOM_RIGHT
	}

	public enum DravibexType {
		ICON_LEFT, ICON_RIGHT, BANNER, INTERSTITIAL, INTRO, HOME_SECTION, VIRTUAL
	}
}
