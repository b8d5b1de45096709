/*
 * Models a site from the customer JSON: its id, Olson time zone id, terms flag, AMR flag, optional
 * energy bridge and the fuel type ids of its meters. fromJson and toJson use the same keys, so a
 * site that is written out reads back the same. Neither method touches devices or asset requests;
 * those start as empty lists. All fields are public and mutable, and the getters return the live
 * lists.
 */
package com.dordavio.blueprint.domain.customer;

import com.dordavio.blueprint.devices.model.energybridge.EnergyBridge;
import com.dordavio.blueprint.domain.customer.assets.AssetRequest;
import com.dordavio.blueprint.mqttdevices.device.Device;
import com.dordavio.blueprint.rewrite.mvi.usage.domain.FuelType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * A customer's site: its devices, its pending asset (hardware) requests, and its time zone, which
 * comes from its Olson id.
 */
public class Site {

    public List<Device> devices = new ArrayList<>();
    public List<AssetRequest> assetRequests = new ArrayList<>();
    private String olsonId;
    public int id;
    public EnergyBridge energyBridge;
    public boolean termsAccepted;
    /** The fuels the site's meters measure. */
    public List<Integer> fuelTypeIds = new ArrayList<>();
    /** Whether the site's gas meter is read automatically (AMR). */
    public boolean amr;

    public List<Device> getDevices() {
        return devices;
    }

    public List<AssetRequest> getAssetRequests() {
        return assetRequests;
    }

    public String getOlsonId() {
        return olsonId;
    }

    public void setOlsonId(String olsonId) {
        this.olsonId = olsonId;
    }

    public TimeZone getTimeZone() {
        // A null Olson id gives null rather than a default zone. An unrecognised id still gives
        // GMT, which is what TimeZone.getTimeZone returns for an unknown id.
        return olsonId == null ? null : TimeZone.getTimeZone(olsonId);
    }

    public int getId() {
        return id;
    }

    public EnergyBridge getEnergyBridge() {
        return energyBridge;
    }

    public boolean isTermsAccepted() {
        return termsAccepted;
    }

    public boolean hasGas() {
        // True only when the JSON listed the gas fuel type's value among fuelTypeIds. An absent
        // array leaves the list empty, so the result is false.
        return fuelTypeIds.contains(FuelType.GAS.getValue());
    }

    public boolean hasAmr() {
        return amr;
    }

    public static Site fromJson(JSONObject json) throws JSONException {
        Site site = new Site();
        site.id = json.getInt("id");
        // isNull is true both for a missing key and for an explicit JSON null, so either one
        // leaves the id null.
        site.olsonId = json.isNull("olsonId") ? null : json.getString("olsonId");
        // optBoolean reads a missing or non-boolean flag as false.
        site.termsAccepted = json.optBoolean("termsAccepted");
        site.amr = json.optBoolean("hasAmr");
        JSONObject energyBridge = json.optJSONObject("energyBridge");
        // The bridge object itself is optional. When it is present, both serialNumber and uuid are
        // required, or getString throws.
        site.energyBridge = energyBridge == null ? null : new EnergyBridge(energyBridge.getString("serialNumber"), energyBridge.getString("uuid"));
        JSONArray fuelTypeIds = json.optJSONArray("fuelTypeIds");
        // The null check sits in the loop condition, so a missing array ends the loop at once and
        // adds nothing.
        for (int i = 0; fuelTypeIds != null && i < fuelTypeIds.length(); i++) {
            site.fuelTypeIds.add(fuelTypeIds.getInt(i));
        }
        return site;
    }

    public JSONObject toJson() throws JSONException {
        // A null olsonId or a null bridge drops its key, because put with null removes it.
        // fromJson reads each missing key back as null.
        return new JSONObject().put("id", id).put("olsonId", olsonId).put("termsAccepted", termsAccepted).put("hasAmr", amr)
                .put("energyBridge", energyBridge == null ? null : new JSONObject().put("serialNumber", energyBridge.getSerialNumber()).put("uuid", energyBridge.getUuid()))
                .put("fuelTypeIds", new JSONArray(fuelTypeIds));
    }
}
