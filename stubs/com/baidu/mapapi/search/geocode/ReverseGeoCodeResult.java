// Stand-in for the Baidu Map search SDK: the address parts of a point (null parts when none is found).
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {
	public static class AddressComponent {
		public String province;
		public String city;
		public String district;
		public String street;
	}

	final AddressComponent detail = new AddressComponent();

	public AddressComponent getAddressDetail() {
		return detail;
	}
}
