package com.dordavio.blueprint.devices.model.energybridge;

/** The site's energy bridge (the meter reader on the home network). */
public class EnergyBridge {

    private final String serialNumber;

    public EnergyBridge(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
