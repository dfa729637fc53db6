// Stand-in for the Baidu Map search SDK: a geocoding result (the stand-in makes no forward geocoding).
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
