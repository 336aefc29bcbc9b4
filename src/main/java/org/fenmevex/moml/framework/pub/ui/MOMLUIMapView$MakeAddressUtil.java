package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MOMLUIMapView$MakeAddressUtil {

	public MOMLUIMapView$MakeAddressUtil(MOMLUIMapView view) {
	}

	public String makeAddress(Context context, double latitude, double longitude) {

		Geocoder gcd = new Geocoder(context, Locale.getDefault());
		List<Address> addresses = null;

		String strAddr = "Can't get address";

		try {
			// Up to 5 results are requested and only the first is used; on IOException the default
			// text is returned.
			addresses = gcd.getFromLocation(latitude, longitude, 5);
			if (addresses.size() > 0) {
				strAddr = addresses.get(0).getAddressLine(0);
				// The first 4 characters are dropped; a missing or shorter line gives
				// the default text.
				if (strAddr != null && strAddr.length() >= 4) {
					strAddr = strAddr.substring(4, strAddr.length());
				} else {
					strAddr = "Can't get address";
				}
			} else {
				strAddr = "Can't get address";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return strAddr;
	}
}
