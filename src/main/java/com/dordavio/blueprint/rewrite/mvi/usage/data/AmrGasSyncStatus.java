/*
 * Holds one sync progress value, read through getStatus; a no-argument instance has status 0.
 */
package com.dordavio.blueprint.rewrite.mvi.usage.data;

/** Progress of the gas AMR meter's sync, in percent; 100 or more is complete. */
public class AmrGasSyncStatus {
    public int status;

    public AmrGasSyncStatus() {
    }

    public AmrGasSyncStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
