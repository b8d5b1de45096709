/*
 * Hands out the advertising identifier asynchronously as a Single.
 */
package com.dordavio.blueprint.commons.identification;

import rx.Single;

/** Hands out the identifier the app reports itself under. */
public interface IdentificationManager {
    Single<String> getAdvertisingIdentifier();
}
