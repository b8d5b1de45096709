/*
 * The channel features, each switched on or off.
 */
package com.dordavio.blueprint.apiclient.models.access;

/** Features a channel can switch on or off. */
public enum Feature {
    DisableEbRequests,
    EbTermsAndConditions
}
