package com.rentanix.adlib.dynamicad;

import android.content.Context;

import com.rentanix.adlib.platform.SdkConstants;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

/**
 * Lazily created shared tracker keeping the last request status per key; getInstance has no
 * locking.
 */
public final class AdRequestTracker {
	private static AdRequestTracker instance = null;
	public Context context = null;
	public Hashtable<String, AdRequestStatus> adCache = new Hashtable<String, AdRequestStatus>();
	private Queue<JSONObject> requestQueue = new LinkedList<JSONObject>();
	
	public final static AdRequestTracker getInstance() {
		if ( instance == null ) {
			instance = new AdRequestTracker();
		}
		return instance;
	}

	// Records the given status without a server-provided interval
	static void markFailed(AdRequestTracker tracker, String key, int status) {
		tracker.updateStatus(key, status, -1);
	}

	// Records status 200 with the interval sent by the server
	static void markNoAd(AdRequestTracker tracker, String key, int interval) {
		tracker.updateStatus(key, 200, interval);
	}
	
	/**
	 * Every call stores a fresh entry, so pending is cleared and html dropped; an interval of zero
	 * or less keeps the entry's default.
	 */
	final void updateStatus(String key, int status, int interval) {
		try {
			if ( adCache == null ) adCache = new Hashtable<String,AdRequestStatus>();
			AdRequestStatus ars = new AdRequestStatus();
			ars.pending = false;
			ars.status = status;
			ars.html = null;
			ars.timestamp = new Date();
			if (interval > 0) {
				ars.interval = interval;
			}
			// On status 300 the network index moves on from the previous entry and wraps to 0
			// after the last NETWORK_INTERVAL slot; with 3 slots it goes 0, 1, 2, 0. For any other
			// status it stays at its default.
			if (status == 300) {
				AdRequestStatus _ars = adCache.get(key);
				if (_ars != null) {
					if (_ars.networkIndex < SdkConstants.NETWORK_INTERVAL.length - 1) {
						ars.networkIndex = _ars.networkIndex + 1;
					} else {
						ars.networkIndex = 0;
					}
				}
			}
			adCache.put(key, ars);
		} catch( Exception e ) {}
	}
	
}
