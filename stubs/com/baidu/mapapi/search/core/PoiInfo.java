// Stand-in for the Baidu Map search SDK: one place found by PoiSearch.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public String name;
	public String address;
	public LatLng location;

	@Override
	public String toString() {
		return name + "(" + location + ")";
	}
}
