// Stand-in for the Baidu Map SDK: a change of map status; unset parts (null target, NaN zoom) are kept.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
	final MapStatus status;

	MapStatusUpdate(MapStatus status) {
		this.status = status;
	}
}
