/*
 * Whether this is a debug build, read from the generated build config.
 */
package com.dordavio.blueprint.rewrite.core

import com.dordavio.blueprint.BuildConfig

fun isDebug(): Boolean = BuildConfig.DEBUG
