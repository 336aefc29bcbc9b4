// Stand-in for Google Play services' SupportMapFragment: a support-library Fragment whose view
// is the map's surface (it draws nothing and passes taps to the map). getMap() is null until
// the view is made and after it is destroyed.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View surface = new View(getActivity()) {
			private float downX, downY;

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
					downY = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_UP && map != null) {
					int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
					// A drag beyond the slop is simply dropped here, while the real map pans on
					// it; this surface never moves the camera from touch.
					if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
						map.tap((int) event.getX(), (int) event.getY());
					}
				}
				return true;
			}
		};
		map = new GoogleMap(surface);
		return surface;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		map = null;
	}

	public final GoogleMap getMap() {
		return map;
	}
}
