// Stand-in for the ad SDK's 3D engine loader TriDLoader: no engine is downloaded or found, so it
// is never ready (state 2, error) and posts nothing to its handlers.
package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.os.Handler;

public class TriDLoader {
	private final String enginePath;

	public TriDLoader(Context context, Handler mainHandler, String engineVersion, String enginePath,
			Handler stateHandler, Object extra) {
		this.enginePath = enginePath == null ? "" : enginePath;
	}

	public String getEnginePath() {
		return enginePath;
	}

	public boolean isLocalEngine() {
		return false;
	}

	/** 0 and 1 are loading or loaded, 2 is an error. */
	public int getState() {
		return 2;
	}

	public boolean ready() {
		return false;
	}
}
