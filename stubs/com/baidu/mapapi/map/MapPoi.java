// Stand-in for the Baidu Map SDK: a point of interest on the map (the stand-in draws none).
package com.baidu.mapapi.map;

public class MapPoi {
}
