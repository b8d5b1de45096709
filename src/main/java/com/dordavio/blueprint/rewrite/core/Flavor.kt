/*
 * Lists the build flavors, pairing each flavor's name with its numeric service network id.
 */
package com.dordavio.blueprint.rewrite.core

enum class Flavor(val flavorName: String, val serviceNetworkId: Int) {
    MIDAMERICAN("midamerican", 22),
    BLUEPRINT("blueprint", 1),
    AEP("aepohio", 5),
    DTE("dte", 17),
    BCHYDRO("bchydro", 12),
    LGEKU("lgeku", 24)
}
