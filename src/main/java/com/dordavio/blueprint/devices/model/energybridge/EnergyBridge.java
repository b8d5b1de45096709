/*
 * Holds a bridge's serial number and uuid, both fixed at construction, and a PublishSubject of its
 * instant demand readings. A PublishSubject replays nothing, so a subscriber gets only the
 * readings pushed after it subscribes.
 */
package com.dordavio.blueprint.devices.model.energybridge;

import rx.Observable;
import rx.subjects.PublishSubject;

/** The site's energy bridge (the meter reader on the home network). */
public class EnergyBridge {

    private final String serialNumber;
    /** The bridge's device uuid, which names its MQTT topics. */
    private final String uuid;
    /** The bridge's instant demand readings, as they arrive. */
    private final PublishSubject<Double> instantDemand = PublishSubject.create();

    public EnergyBridge(String serialNumber, String uuid) {
        this.serialNumber = serialNumber;
        this.uuid = uuid;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Returns the subject itself, typed as an Observable.
     */
    public Observable<Double> onInstantDemandUpdated() {
        return instantDemand;
    }
}
