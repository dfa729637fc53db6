// Stand-in for the Baidu Map search SDK: searchInCity asks Android's Geocoder.getFromLocationName("city keyword"),
// 10 places a page, and answers on the main thread.
package com.baidu.mapapi.search.poi;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchInCity(final PoiCitySearchOption option) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				PoiResult r = new PoiResult();
				try {
					List<Address> list = new Geocoder(SDKInitializer.context).getFromLocationName(
							option.city + " " + option.keyword, (option.pageNum + 1) * 10);
					List<PoiInfo> pois = new ArrayList<PoiInfo>();
					for (int i = option.pageNum * 10; list != null && i < list.size(); i++) {
						Address a = list.get(i);
						PoiInfo p = new PoiInfo();
						p.name = a.getFeatureName();
						p.address = a.getAddressLine(0);
						p.location = new LatLng(a.getLatitude(), a.getLongitude());
						pois.add(p);
					}
					if (!pois.isEmpty())
						r.allPoi = pois;
				} catch (IOException e) {
				}
				if (listener != null)
					listener.onGetPoiResult(r);
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
