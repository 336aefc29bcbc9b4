// Stand-in for the offerwall SDK's ad detail page FreePangPang (a web page of the SDK's server):
// with no server to load it from, it closes at once.
package com.brabelor.lib;

import android.app.Activity;
import android.os.Bundle;

public class FreePangPang extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
