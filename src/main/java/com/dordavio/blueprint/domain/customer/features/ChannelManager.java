/*
 * Keeps one process-wide map of feature flags in a shared instance, which CacheManager fills from
 * the customer response. A lookup falls back to a default for any feature that was never set.
 */
package com.dordavio.blueprint.domain.customer.features;

import com.dordavio.blueprint.apiclient.models.access.Feature;

import java.util.HashMap;
import java.util.Map;

/** The features set for the user's channel; a feature not set takes the caller's default. */
public class ChannelManager {

    private static final ChannelManager instance = new ChannelManager();
    /**
     * A later set for the same feature replaces the earlier value.
     */
    private final Map<Feature, Boolean> features = new HashMap<>();

    public static ChannelManager getInstance() {
        return instance;
    }

    public void setFeatureEnabled(Feature feature, boolean enabled) {
        features.put(feature, enabled);
    }

    public boolean isFeatureEnabled(Feature feature, boolean defaultValue) {
        Boolean enabled = features.get(feature);
        // A stored false wins over a default of true. Only a feature that was never set takes the
        // default.
        return enabled != null ? enabled : defaultValue;
    }

    /** A feature not set is off. */
    public boolean isFeatureEnabled(Feature feature) {
        return isFeatureEnabled(feature, false);
    }
}
