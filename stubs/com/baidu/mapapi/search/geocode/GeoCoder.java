// Stand-in for the Baidu Map search SDK: reverse geocoding by Android's Geocoder
// (province=adminArea, city=locality, district=subLocality, street=thoroughfare), answered on the main thread.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.io.IOException;
import java.util.List;

public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ReverseGeoCodeResult r = new ReverseGeoCodeResult();
				try {
					List<Address> list = new Geocoder(SDKInitializer.context)
							.getFromLocation(option.location.latitude, option.location.longitude, 1);
					if (list != null && !list.isEmpty()) {
						Address a = list.get(0);
						r.detail = new ReverseGeoCodeResult.AddressComponent();
						r.detail.province = a.getAdminArea();
						r.detail.city = a.getLocality();
						r.detail.district = a.getSubLocality();
						r.detail.street = a.getThoroughfare();
					}
				} catch (IOException e) {
				}
				if (listener != null)
					listener.onGetReverseGeoCodeResult(r);
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
