package com.dordavio.blueprint.appstate;

/**
 * The utility's network for this site: its estimated costs per kWh and per cubic foot, null when
 * unknown.
 */
public class ServiceNetwork {

    public Double estimatedCostPerKwh;
    public Double estimatedCostPerCf;

    public ServiceNetwork(Double estimatedCostPerKwh, Double estimatedCostPerCf) {
        this.estimatedCostPerKwh = estimatedCostPerKwh;
        this.estimatedCostPerCf = estimatedCostPerCf;
    }

    public Double getEstimatedCostPerKwh() {
        return estimatedCostPerKwh;
    }

    public Double getEstimatedCostPerCf() {
        return estimatedCostPerCf;
    }
}
