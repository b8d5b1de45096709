/*
 * Turns a key store request into KeyStoreChange values for the view. The key store is loaded on
 * the io scheduler, its certificate is deleted when it expires before a fixed cutoff, and the
 * store is loaded again. The stream starts with KeyStoreLoading, then emits KeyStoreLoaded or a
 * KeyStoreError.
 */
package com.dordavio.blueprint.rewrite.mvi.core

import com.dordavio.blueprint.rewrite.extractX509Cert
import com.dordavio.blueprint.rewrite.mvi.core.ui.KeyStoreChange
import com.dordavio.blueprint.rewrite.mvi.core.ui.MVIActivityAction
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTime

internal class LoadKeyStoreDataChange(
    private val model: KeyStoreViewModel
) : Function<MVIActivityAction.GetKeyStoreAction, Observable<KeyStoreChange>> {

    override fun apply(action: MVIActivityAction.GetKeyStoreAction): Observable<KeyStoreChange> {
        return model.getKeyStoreUseCase.execute()
            .toDataSingle()
            .flatMap {
                // A certificate that expires before October 1, 2020 is deleted, then the key store is reloaded
                if (it.extractX509Cert().notAfter.before(DateTime().withDate(2020, 10, 1).toDate())) {
                    // blockingGet waits for the deletion, so the reload below reads the store
                    // after it.
                    model.deleteCertUseCase.execute().blockingGet()
                }
                model.getKeyStoreUseCase.execute().toDataSingle()
            }
            .subscribeOn(Schedulers.io())
            .toObservable()
            .map { KeyStoreChange.KeyStoreLoaded(it) as KeyStoreChange }
            .onErrorReturn { KeyStoreChange.KeyStoreError(it) }
            .startWith(KeyStoreChange.KeyStoreLoading)
    }
}
