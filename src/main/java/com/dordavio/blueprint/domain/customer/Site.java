package com.dordavio.blueprint.domain.customer;

import com.dordavio.blueprint.mqttdevices.device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * A customer's site: its devices, its pending asset (hardware) requests, and its time zone, which
 * comes from its Olson id.
 */
public class Site {

    public List<Device> devices = new ArrayList<>();
    public List<Object> assetRequests = new ArrayList<>();
    private String olsonId;

    public List<Device> getDevices() {
        return devices;
    }

    public List<Object> getAssetRequests() {
        return assetRequests;
    }

    public String getOlsonId() {
        return olsonId;
    }

    public void setOlsonId(String olsonId) {
        this.olsonId = olsonId;
    }

    public TimeZone getTimeZone() {
        return olsonId == null ? null : TimeZone.getTimeZone(olsonId);
    }
}
