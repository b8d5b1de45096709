package com.dordavio.blueprint.devices.model.energybridge;

/** The customer's energy bridge device. */
public class EnergyBridge {

    private final String serialNumber;

    public EnergyBridge(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
