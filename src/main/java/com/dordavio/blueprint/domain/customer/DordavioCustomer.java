/*
 * Builds the customer from the API's JSON: the id, the email and a list of sites, each parsed by
 * Site.fromJson. toJson writes the same shape back. The first site in the list counts as the
 * selected one, and setUserInfoKeys tags crash reports with the customer id and that site's id.
 */
package com.dordavio.blueprint.domain.customer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The signed-in customer and its sites; the first site is the selected one. */
public class DordavioCustomer {

    private int id;
    private String email;
    private final List<Site> sites = new ArrayList<>();

    public int getId() {
        return id;
    }

    public Site getSelectedSite() {
        // With no sites the selection is null, so callers must check it.
        return sites.isEmpty() ? null : sites.get(0);
    }

    /** Crash reports carry the customer and the selected site. */
    public void setUserInfoKeys() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("customerId", String.valueOf(id));
        Site site = getSelectedSite();
        // A customer with no sites still sets siteId, to a blank value, so a site id set earlier
        // does not stay on later crash reports.
        crashlytics.setCustomKey("siteId", site == null ? "" : String.valueOf(site.getId()));
    }

    public static DordavioCustomer fromJson(JSONObject json) throws JSONException {
        DordavioCustomer customer = new DordavioCustomer();
        customer.id = json.getInt("id");
        // A missing email stays null. id and sites are required, and getInt or getJSONArray throws
        // JSONException when either is absent.
        customer.email = json.optString("email", null);
        JSONArray sites = json.getJSONArray("sites");
        for (int i = 0; i < sites.length(); i++) {
            customer.sites.add(Site.fromJson(sites.getJSONObject(i)));
        }
        return customer;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray sitesJson = new JSONArray();
        for (Site site : sites) {
            sitesJson.put(site.toJson());
        }
        // A null email drops the key, because put with null removes it, and fromJson reads the
        // missing key back as null.
        return new JSONObject().put("id", id).put("email", email).put("sites", sitesJson);
    }
}
