// Stand-in for the Baidu map SDK: the geocoding search, named by the code as a field type only.
package com.baidu.mapapi.search.geocode;

public class GeoCoder {
}
