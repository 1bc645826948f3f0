// Stand-in for the Baidu map SDK: what BaiduMap.addOverlay puts on the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    Overlay newOverlay(BaiduMap map) {
        return new Overlay(map, this);
    }
}
