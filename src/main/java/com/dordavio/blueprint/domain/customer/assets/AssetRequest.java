/*
 * Records which asset type a site asked for. The type is a public field and can be reassigned.
 */
package com.dordavio.blueprint.domain.customer.assets;

/** A site's pending request for an asset. */
public class AssetRequest {

    public Asset.Type assetType;

    public AssetRequest(Asset.Type assetType) {
        this.assetType = assetType;
    }
}
