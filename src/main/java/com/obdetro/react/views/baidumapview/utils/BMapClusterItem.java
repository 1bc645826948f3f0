package com.obdetro.react.views.baidumapview.utils;

import com.baidu.mapapi.model.LatLng;

import clusterutil.clustering.ClusterItem;

/**
 * One point handed to resetClusterItems, as the cluster manager sees it.
 */
public class BMapClusterItem implements ClusterItem {

    /**
     * Set once at construction; getPosition returns exactly what the constructor was given.
     */
    private final LatLng mPosition;

    public BMapClusterItem(LatLng position) {
        mPosition = position;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
}
