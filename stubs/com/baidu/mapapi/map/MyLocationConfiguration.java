// Stand-in for the Baidu Map SDK: the my-location layer's display mode.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	public enum LocationMode {
		NORMAL
	}
}
