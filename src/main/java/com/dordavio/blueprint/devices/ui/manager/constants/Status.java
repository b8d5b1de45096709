/*
 * Names the request state a device item can carry; this enum has one value.
 */
package com.dordavio.blueprint.devices.ui.manager.constants;

/** Where a device stands in its request. */
public enum Status {
    NOT_YET_REQUESTED
}
