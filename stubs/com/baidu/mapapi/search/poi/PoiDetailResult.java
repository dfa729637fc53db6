// Stand-in for the Baidu Map search SDK: a place's details (the stand-in makes no detail search).
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
	String address;

	public String getAddress() {
		return address;
	}
}
