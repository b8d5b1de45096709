/*
 * Sends a message through DordavioApp's logger. While no logger exists, the message is dropped
 * silently.
 */
package com.dordavio.blueprint.commons

import com.dordavio.blueprint.DordavioApp
import com.dordavio.blueprint.commons.logger.Logger

/** Logs [message] under [tag] through the app's logger, filed under [filter]. */
fun log(tag: String, message: String, filter: Logger.Filter) {
    DordavioApp.getLogger()?.logFor(filter)?.setTag(tag)?.log(message)
}
