/*
 * Holds a service network's id, estimated unit costs, minimum app version and Eb request terms
 * URL, parsed from API JSON. The no-argument constructor gives id 0 and null costs, which isValid
 * reports as invalid, because only a positive id counts.
 */
package com.dordavio.blueprint.network;

import org.json.JSONException;
import org.json.JSONObject;

/** A service network's settings from the API; the default instance (id 0) is not valid. */
public class ServiceNetwork {

    private final int id;
    /**
     * Null when the JSON has no value or an explicit null, so callers must check for null before
     * unboxing either cost.
     */
    private final Double estimatedCostPerKwh;
    private final Double estimatedCostPerCf;
    /** The lowest app build the service network supports; 0 when it names none. */
    private int minVersionRequired;
    private String ebRequestTermsAndConditionsUrl;

    public ServiceNetwork() {
        this(0, null, null);
    }

    public ServiceNetwork(int id, Double estimatedCostPerKwh, Double estimatedCostPerCf) {
        this.id = id;
        this.estimatedCostPerKwh = estimatedCostPerKwh;
        this.estimatedCostPerCf = estimatedCostPerCf;
    }

    static ServiceNetwork fromJson(JSONObject json) throws JSONException {
        // The id is required. Each cost is read only when its key is present and not null.
        ServiceNetwork serviceNetwork = new ServiceNetwork(json.getInt("id"),
                json.isNull("estimatedCostPerKwh") ? null : json.getDouble("estimatedCostPerKwh"),
                json.isNull("estimatedCostPerCf") ? null : json.getDouble("estimatedCostPerCf"));
        // optInt gives 0 when the key is absent or its value is not a number.
        serviceNetwork.minVersionRequired = json.optInt("minVersionRequired");
        // A missing key leaves the URL null instead of the empty string.
        serviceNetwork.ebRequestTermsAndConditionsUrl = json.optString("ebRequestTermsAndConditionsUrl", null);
        return serviceNetwork;
    }

    public boolean isValid() {
        return id > 0;
    }

    public int getId() {
        return id;
    }

    public Double getEstimatedCostPerKwh() {
        return estimatedCostPerKwh;
    }

    public Double getEstimatedCostPerCf() {
        return estimatedCostPerCf;
    }

    public int getMinVersionRequired() {
        return minVersionRequired;
    }

    public String getEbRequestTermsAndConditionsUrl() {
        return ebRequestTermsAndConditionsUrl;
    }
}
