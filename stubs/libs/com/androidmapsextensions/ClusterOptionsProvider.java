/*
 * Stand-in for Android Maps Extensions' ClusterOptionsProvider (com.androidmapsextensions), whose
 * served build only wraps Google's map renderer, which no registry serves.
 */
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {

    /** The look of the cluster holding these markers. */
    ClusterOptions getClusterOptions(List<Marker> markers);
}
