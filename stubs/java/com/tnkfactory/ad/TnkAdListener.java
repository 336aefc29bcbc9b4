// Stand-in for Tnk's TnkAdListener: what became of an ad screen.
package com.tnkfactory.ad;

public interface TnkAdListener {
	void onClose(int type);

	void onFailure(int errCode);

	void onLoad();

	void onShow();
}
