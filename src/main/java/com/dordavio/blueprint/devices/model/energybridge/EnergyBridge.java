package com.dordavio.blueprint.devices.model.energybridge;

import rx.Observable;
import rx.subjects.PublishSubject;

/** The site's energy bridge (the meter reader on the home network). */
public class EnergyBridge {

    private final String serialNumber;
    /** The bridge's instant demand readings, as they arrive. */
    private final PublishSubject<Double> instantDemand = PublishSubject.create();

    public EnergyBridge(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Observable<Double> onInstantDemandUpdated() {
        return instantDemand;
    }
}
