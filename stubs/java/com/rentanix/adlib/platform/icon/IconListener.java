// Stand-in for the ad SDK's IconListener: told when an icon ad is hidden; it holds the icon
// frame it belongs to.
package com.rentanix.adlib.platform.icon;

public abstract class IconListener {
	public AdlibAdIconFrame iconFrame;

	public abstract void onIconHidden();
}
