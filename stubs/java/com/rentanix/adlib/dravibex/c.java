// Stand-in for the ad SDK's 3D ad request engine c: no network and no ads; every request is
// answered at once with error 200 (no ad) through the callback b_3.
package com.rentanix.adlib.dravibex;

import android.content.Context;

public class c {
	/** Mode: 0 live, 1 demo, 2 test. */
	public int c_2;
	/** Callback for the answer. */
	public b b_3;
	/** Zone (ad) id. */
	public String a_4;
	public boolean d_3;

	public c(Context context) {
	}

	/** Requests an ad for the inventory (100 icon, 5 to 9 banner to virtual). */
	public void a(int inventory) {
		if (b_3 != null) {
			b_3.a(200);
		}
	}
}
