/*
 * An IOException raised for the lack of a network, with a fixed message.
 */
package com.dordavio.blueprint.apiclient.exceptions;

import java.io.IOException;

/** Thrown before a request is sent when the device has no network. */
public class NoConnectivityException extends IOException {

    public NoConnectivityException() {
        super("No network connectivity");
    }
}
