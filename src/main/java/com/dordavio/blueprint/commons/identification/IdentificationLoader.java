/*
 * Supplies an identifier for the device, the Google advertising ID, cached in private shared
 * preferences. getAdvertisingIdentifier checks the cache first. On a miss it asks Google Play
 * services for the ID on a background scheduler, saves it, then reads the cache again, so later
 * calls skip the lookup. The helper callables read preferences each time the Single is subscribed,
 * not when it is built.
 */
package com.dordavio.blueprint.commons.identification;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dordavio.blueprint.commons.rx.schedulers.BackgroundScheduler;

import java.io.IOException;
import java.util.concurrent.Callable;

import rx.Single;

public class IdentificationLoader implements IdentificationManager {

    private static final String ID = "UNIQUE_ID";

    private SharedPreferences mPrefs;
    private Context mContext;

    public IdentificationLoader(Context context) {
        mContext = context;
        // The preferences file named "ID" holds the cached value under the UNIQUE_ID key.
        mPrefs = context.getSharedPreferences("ID", Context.MODE_PRIVATE);
    }

    @Override
    public Single<String> getAdvertisingIdentifier() {
        return Single.fromCallable(doesIdentityExist()).flatMap(identityExists -> {
            if (!identityExists) {
                // The stored value is read once the lookup has stored it (or failed).
                return retrieveAndStoreUniqueIdentifier().flatMap(done -> Single.fromCallable(getUniqueIdentifier()));
            }

            return Single.fromCallable(getUniqueIdentifier());
        });
    }

    /**
     * The lookup runs on the background scheduler; the returned Single succeeds when it is over.
     */
    private Single<Boolean> retrieveAndStoreUniqueIdentifier() {
        return Single.<Boolean>create(subscriber -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient
                        .getAdvertisingIdInfo(mContext.getApplicationContext());
                if (adInfo != null) {
                    saveUniqueIdentity(adInfo.getId());
                }
            } catch (IOException | IllegalStateException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            // Success is signalled even when the lookup threw or returned null, so errors never
            // reach the subscriber and the read that follows finds no stored value.
            subscriber.onSuccess(true);
        }).subscribeOn(BackgroundScheduler.instance());
    }

    private Callable<Boolean> doesIdentityExist() {
        return () -> mPrefs.getString(ID, null) != null;
    }

    private Callable<String> getUniqueIdentifier() {
        return () -> mPrefs.getString(ID, null);
    }

    private void saveUniqueIdentity(String id) {
        // apply() updates the in-memory preferences at once and writes to disk later, so the read
        // that follows in getAdvertisingIdentifier already sees the new value.
        mPrefs.edit().putString(ID, id).apply();
    }
}
