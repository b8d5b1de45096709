package com.dordavio.blueprint.rewrite

import com.dordavio.blueprint.DordavioApp

/** Whether the current site has an energy bridge. */
fun hasEnergyBridge(): Boolean = DordavioApp.getEnergyBridge() != null
