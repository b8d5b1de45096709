package com.dordavio.blueprint.domain.customer;

import java.util.TimeZone;

/** A customer's site; its time zone comes from its Olson id. */
public class Site {

    private String olsonId;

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
