/*
 * Forwards Baidu map status-change callbacks to every registered listener, so the map's single
 * listener slot can serve several consumers. Listeners are stored in a HashSet: registering the
 * same instance twice still calls it only once per callback, and the order in which listeners are
 * called is not fixed. There is no removal method.
 */
package com.obdetro.react.views.baidumapview;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;

import java.util.HashSet;
import java.util.Set;

public class MapStatusListenerDispatcher implements BaiduMap.OnMapStatusChangeListener {

  private Set<BaiduMap.OnMapStatusChangeListener> mListeners = new HashSet<>();

  public void addListener(BaiduMap.OnMapStatusChangeListener listener) {
    mListeners.add(listener);
  }

  @Override
  public void onMapStatusChangeStart(MapStatus mapStatus) {
    for(BaiduMap.OnMapStatusChangeListener listener : mListeners) {
      listener.onMapStatusChangeStart(mapStatus);
    }
  }

  /**
   * Only the one-argument start callback reaches the listeners. This two-argument form does
   * nothing.
   */
  @Override
  public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

  }

  @Override
  public void onMapStatusChange(MapStatus mapStatus) {
    for(BaiduMap.OnMapStatusChangeListener listener : mListeners) {
      listener.onMapStatusChange(mapStatus);
    }
  }

  @Override
  public void onMapStatusChangeFinish(MapStatus mapStatus) {
    for(BaiduMap.OnMapStatusChangeListener listener : mListeners) {
      listener.onMapStatusChangeFinish(mapStatus);
    }
  }

}
