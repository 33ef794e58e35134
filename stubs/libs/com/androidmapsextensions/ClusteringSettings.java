/*
 * Stand-in for Android Maps Extensions' ClusteringSettings (com.androidmapsextensions), whose
 * served build only wraps Google's map renderer, which no registry serves. Markers closer on the
 * screen than clusterSize pixels are shown as one cluster marker while clustering is enabled.
 */
package com.androidmapsextensions;

public class ClusteringSettings {

    boolean enabled = true;
    double clusterSize = 180;
    ClusterOptionsProvider clusterOptionsProvider;

    public ClusteringSettings enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /** The stand-in always places every marker at once. */
    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        this.clusterOptionsProvider = provider;
        return this;
    }
}
