/*
 * Describes one device row for the device screens: asset type, device type, radio protocol, icon
 * resource, name, cost text and status flags. Items are filled through the nested Builder, whose
 * setters write straight into a single item and return the builder so calls can be chained.
 */
package com.dordavio.blueprint.devices.ui.manager.items;

import com.dordavio.blueprint.devices.ui.manager.constants.Status;
import com.dordavio.blueprint.domain.customer.assets.Asset;
import com.dordavio.blueprint.mqttdevices.device.metadata.Protocol;
import com.dordavio.blueprint.mqttdevices.device.metadata.Type;

import java.io.Serializable;
import java.util.EnumSet;

/** A device as the device screens list it; Serializable so it travels as an Intent extra. */
public class DeviceItem implements Serializable {

    private Asset.Type assetType;
    private Type deviceType;
    private Protocol protocol;
    /**
     * Stays 0 when the builder never sets it.
     */
    private int icon;
    private String name;
    private String cost;
    /**
     * Stored as given, not copied. EnumSet is Serializable, so the item can still go into an
     * Intent.
     */
    private EnumSet<Status> statusFlags;

    public static class Builder {

        /**
         * build returns this same object, not a copy. Setters called after build still change the
         * item already handed out, and a second build returns that same item.
         */
        private final DeviceItem item = new DeviceItem();

        public Builder setAssetType(Asset.Type assetType) {
            item.assetType = assetType;
            return this;
        }

        public Builder setDeviceType(Type deviceType) {
            item.deviceType = deviceType;
            return this;
        }

        public Builder setProtocol(Protocol protocol) {
            item.protocol = protocol;
            return this;
        }

        public Builder setIcon(int icon) {
            item.icon = icon;
            return this;
        }

        public Builder setName(String name) {
            item.name = name;
            return this;
        }

        public Builder setCost(String cost) {
            item.cost = cost;
            return this;
        }

        public Builder setStatusFlags(EnumSet<Status> statusFlags) {
            item.statusFlags = statusFlags;
            return this;
        }

        public DeviceItem build() {
            return item;
        }
    }
}
