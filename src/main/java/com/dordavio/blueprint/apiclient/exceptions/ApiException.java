/*
 * An IOException carrying the failed call's response, so callers see the status and URL.
 */
package com.dordavio.blueprint.apiclient.exceptions;

import java.io.IOException;

import okhttp3.Response;

/** An API call that failed: the response it got, if any, and the cause. */
public class ApiException extends IOException {

    private final Response response;

    public ApiException(Response response, Throwable cause) {
        // The message reads like "404 from" followed by the request URL, and is null when no
        // response came back.
        super(response != null ? response.code() + " from " + response.request().url() : null, cause);
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
