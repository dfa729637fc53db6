// Stand-in for the Baidu location SDK: one fix; locType 61 (gps) or 161 (network/passive) is a fix, 62 none.
package com.baidu.location;

public class BDLocation {
	int locType;
	double latitude, longitude;
	float radius;
	String province, city, district, street;

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}
}
