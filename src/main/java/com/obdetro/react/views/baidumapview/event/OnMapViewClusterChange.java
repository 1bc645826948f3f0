/*
 * Sends the current set of map clusters to JS as "topOnMapViewClusterChange". Each cluster becomes
 * a map with its center latitude and longitude, its size, and, when it has items, a nested
 * "clusterItems" array of item coordinates. All cluster maps go into one top-level "clusterItems"
 * array. The set is walked at dispatch time, so any change to it before then shows up in the
 * payload.
 */
package com.obdetro.react.views.baidumapview.event;

import clusterutil.clustering.Cluster;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.views.baidumapview.utils.BMapClusterItem;

import java.util.Set;

public class OnMapViewClusterChange extends Event<OnMapViewClusterChange> {

  public static final String EVENT_NAME = "topOnMapViewClusterChange";

  /**
   * The wildcard type accepts a Set of any Cluster subtype whose items are BMapClusterItem.
   */
  private Set<? extends Cluster<BMapClusterItem>> mClusters;

  public OnMapViewClusterChange(int viewId, Set<? extends Cluster<BMapClusterItem>> clusters) {
    super(viewId);
    this.mClusters = clusters;
  }

  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(),
      serializeEventData());
  }

  private WritableMap serializeEventData() {

    WritableArray markers = Arguments.createArray();

    // A null or empty set still produces an event, with an empty "clusterItems" array.
    if(mClusters != null && mClusters.size() > 0) {
      for (Cluster<BMapClusterItem> cluster : mClusters) {
        WritableMap eventCluster = Arguments.createMap();
        eventCluster.putDouble("latitude", cluster.getPosition().latitude);
        eventCluster.putDouble("longitude", cluster.getPosition().longitude);

        // The nested array is added only for a cluster that has items. Otherwise the key is
        // absent, and JS must handle a missing key, not just an empty array.
        if(cluster.getItems().size() > 0) {
          WritableArray eachClusterItems = Arguments.createArray();
          for (BMapClusterItem item : cluster.getItems()) {
            WritableMap eachClusterItem = Arguments.createMap();
            eachClusterItem.putDouble("latitude", item.getPosition().latitude);
            eachClusterItem.putDouble("longitude", item.getPosition().longitude);
            eachClusterItems.pushMap(eachClusterItem);
          }
          eventCluster.putArray("clusterItems", eachClusterItems);
        }
        // "size" comes from getSize and not from the number of serialized items. For example, two
        // clusters, one holding three items, produce an outer array of two maps, and the first
        // map's nested array has three entries.
        eventCluster.putInt("size", cluster.getSize());

        markers.pushMap(eventCluster);
      }
    }

    WritableMap event = Arguments.createMap();
    // The outer key is also named "clusterItems", the same as the per-cluster key, although here
    // it holds clusters and not items.
    event.putArray("clusterItems", markers);
    return event;
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }


}
