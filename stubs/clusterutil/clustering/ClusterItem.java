// Stand-in for the clusterutil map-clustering code: a point that can be clustered.
package clusterutil.clustering;

import com.baidu.mapapi.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
