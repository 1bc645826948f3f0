// Stand-in for the clusterutil map-clustering code: groups items by distance on the screen at the
// map's current zoom (Web-Mercator pixels of 256 px tiles). Going through the items in order, each
// item not yet grouped starts a cluster that takes every free item within the distance of it.
package clusterutil.clustering;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> {

    private final BaiduMap map;
    private final float density;
    private final List<T> items = new ArrayList<>();
    private int maxDistanceDp = 100;

    public ClusterManager(Context context, BaiduMap map) {
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /** Items closer than this many dp on the screen fall into one cluster. */
    public void setMaxDistanceAtZoom(int dp) {
        maxDistanceDp = dp;
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public void clearItems() {
        items.clear();
    }

    public Set<? extends Cluster<T>> getClusters() {
        double scale = 256 * Math.pow(2, map.getMapStatus().zoom);
        double maxDistance = maxDistanceDp * density;
        int n = items.size();
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            LatLng p = items.get(i).getPosition();
            double phi = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, p.latitude)));
            x[i] = (p.longitude + 180) / 360 * scale;
            y[i] = (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * scale;
        }
        boolean[] taken = new boolean[n];
        Set<StaticCluster<T>> clusters = new LinkedHashSet<>();
        for (int i = 0; i < n; i++) {
            if (taken[i]) {
                continue;
            }
            StaticCluster<T> cluster = new StaticCluster<>();
            for (int j = i; j < n; j++) {
                if (!taken[j] && Math.hypot(x[j] - x[i], y[j] - y[i]) <= maxDistance) {
                    taken[j] = true;
                    cluster.items.add(items.get(j));
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        final List<T> items = new ArrayList<>();

        @Override
        public LatLng getPosition() {
            double lat = 0;
            double lng = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            return new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
