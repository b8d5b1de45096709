package com.dordavio.blueprint.network;

import org.json.JSONException;
import org.json.JSONObject;

/** A service network's settings from the API; the default instance (id 0) is not valid. */
public class ServiceNetwork {

    private final int id;
    private final Double estimatedCostPerKwh;
    private final Double estimatedCostPerCf;

    public ServiceNetwork() {
        this(0, null, null);
    }

    public ServiceNetwork(int id, Double estimatedCostPerKwh, Double estimatedCostPerCf) {
        this.id = id;
        this.estimatedCostPerKwh = estimatedCostPerKwh;
        this.estimatedCostPerCf = estimatedCostPerCf;
    }

    static ServiceNetwork fromJson(JSONObject json) throws JSONException {
        return new ServiceNetwork(json.getInt("id"),
                json.isNull("estimatedCostPerKwh") ? null : json.getDouble("estimatedCostPerKwh"),
                json.isNull("estimatedCostPerCf") ? null : json.getDouble("estimatedCostPerCf"));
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
}
