package com.dordavio.blueprint.domain.customer;

import com.dordavio.blueprint.mqttdevices.device.Device;

import java.util.ArrayList;
import java.util.List;

/** The user's selected site: its devices and its pending asset (hardware) requests. */
public class Site {

    public List<Device> devices = new ArrayList<>();
    public List<Object> assetRequests = new ArrayList<>();

    public List<Device> getDevices() {
        return devices;
    }

    public List<Object> getAssetRequests() {
        return assetRequests;
    }
}
