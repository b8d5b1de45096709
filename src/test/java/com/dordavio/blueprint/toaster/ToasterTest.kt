/*
 * Calls Toaster.toast without passing a context, then checks through Robolectric's ShadowToast
 * that the latest toast shown has the given text and duration.
 */
package com.dordavio.blueprint.toaster

import android.widget.Toast
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToasterTest {

    @Test
    fun toastShowsWithTheContextSetAtAppStart() {
        Toaster.toast("Saved", Toast.LENGTH_LONG)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }
}
