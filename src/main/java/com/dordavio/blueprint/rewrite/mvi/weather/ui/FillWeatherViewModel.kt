package com.dordavio.blueprint.rewrite.mvi.weather.ui

import androidx.lifecycle.ViewModel

/** The home screen's weather view model, shared by the usage screens of its scope. */
class FillWeatherViewModel : ViewModel()
