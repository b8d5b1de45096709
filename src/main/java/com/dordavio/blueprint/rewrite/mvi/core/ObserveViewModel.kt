package com.dordavio.blueprint.rewrite.mvi.core

import androidx.fragment.app.Fragment

import com.dordavio.blueprint.rewrite.core.attachToLifecycle
import com.dordavio.blueprint.rewrite.mvi.core.ui.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers

/** Renders each state of [viewModel] on the main thread while [owner] is in its current state. */
fun <S : Any> observeViewModel(owner: Fragment, viewModel: BaseViewModel<*, S>, render: (S) -> Unit, onError: (Throwable) -> Unit) =
    viewModel.state
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(render, onError)
        .attachToLifecycle(owner)
