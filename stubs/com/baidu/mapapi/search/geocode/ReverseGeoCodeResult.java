// Stand-in for the Baidu Map search SDK: the address parts of a point (no address detail when none is found).
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {
	public static class AddressComponent {
		public String province;
		public String city;
		public String district;
		public String street;
	}

	AddressComponent detail;

	public AddressComponent getAddressDetail() {
		return detail;
	}
}
