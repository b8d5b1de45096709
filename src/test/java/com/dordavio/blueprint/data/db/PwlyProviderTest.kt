/*
 * Exercises the content provider behind DataContract's URIs through the application's
 * ContentResolver under Robolectric. It covers inserting and querying usage rows by table and by
 * item, and the MIME types of directory and item URIs. It also checks the counts returned by bulk
 * insert, update and delete, and the refusal of unknown URIs and inserts on item URIs. Finally it
 * checks that PwlyProvider.logOut clears the usage table but keeps coaching tips. The counts in
 * the assertions presume each test starts with empty tables.
 */
package com.dordavio.blueprint.data.db

import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PwlyProviderTest {

    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    private val usage = DataContract.UsageData.CONTENT_URI
    private val hourly = DataContract.HourlyWeather.CONTENT_URI

    /**
     * Every usage row is for customer 7; only the usage value varies between tests.
     */
    private fun usageRow(value: Double) = ContentValues().apply {
        put(DataContract.UsageData.CUSTOMER_ID, 7)
        put(DataContract.UsageData.USAGE_VALUE, value)
    }

    /**
     * use closes the cursor once its row count is read.
     */
    private fun count(uri: Uri) = resolver.query(uri, null, null, null, null)!!.use { it.count }

    @Test
    fun insertedRowsQueryBackByTableAndItem() {
        val itemUri = resolver.insert(usage, usageRow(1.5))!!
        resolver.query(usage, arrayOf(DataContract.UsageData.USAGE_VALUE), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(1.5, it.getDouble(0), 0.0)
        }
        resolver.query(itemUri, null, null, null, null)!!.use {
            it.moveToFirst()
            // With no projection, an item query's first column holds the row id, equal to the
            // URI's last path segment.
            assertEquals(itemUri.lastPathSegment, it.getString(0))
        }
        resolver.query(itemUri, arrayOf(DataContract.UsageData.USAGE_VALUE), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(1.5, it.getDouble(it.getColumnIndexOrThrow(DataContract.UsageData.USAGE_VALUE)), 0.0)
        }
        for (uri in listOf(usage, hourly, DataContract.DailyWeatherDetail.CONTENT_URI, DataContract.CoachingTips.CONTENT_URI)) {
            assertEquals(true, resolver.getType(uri)!!.startsWith("vnd.android.cursor.dir/"))
            // Appending an id such as 3 turns each of the four table URIs into an item URI with an
            // item MIME type, whether or not that row exists.
            assertEquals(true, resolver.getType(Uri.withAppendedPath(uri, "3"))!!.startsWith("vnd.android.cursor.item/"))
        }
    }

    @Test
    fun bulkInsertUpdateAndDeleteCountRows() {
        val rows = (0 until 3).map { i -> ContentValues().apply { put(DataContract.HourlyWeather.HOUR_INDEX, i) } }
        assertEquals(3, resolver.bulkInsert(hourly, rows.toTypedArray()))
        val hot = ContentValues().apply { put(DataContract.HourlyWeather.AVG_TEMP, 90.0) }
        // Rows with HOUR_INDEX 0, 1 and 2 exist; the selection HOUR_INDEX > 0 matches only 1 and
        // 2, so the update count is 2.
        assertEquals(2, resolver.update(hourly, hot, "${DataContract.HourlyWeather.HOUR_INDEX} > ?", arrayOf("0")))
        assertEquals(1, resolver.delete(Uri.withAppendedPath(hourly, "1"), null, null))
        // Deleting item 1 removed one row, so the table-wide delete with no selection removes the
        // remaining two.
        assertEquals(2, resolver.delete(hourly, null, null))
    }

    @Test
    fun unknownAndItemInsertUrisAreRefused() {
        val unknown = Uri.parse("content://com.dordavio.aepohio.dataprovider/device.odometer")
        assertThrows(UnsupportedOperationException::class.java) { resolver.query(unknown, null, null, null, null) }
        // Inserting into an item URI throws for single and bulk insert alike.
        assertThrows(UnsupportedOperationException::class.java) { resolver.insert(Uri.withAppendedPath(usage, "1"), usageRow(1.0)) }
        assertThrows(UnsupportedOperationException::class.java) { resolver.bulkInsert(Uri.withAppendedPath(usage, "1"), arrayOf(usageRow(1.0))) }
    }

    @Test
    fun logOutEmptiesUsageOnly() {
        resolver.insert(usage, usageRow(2.0))
        resolver.insert(DataContract.CoachingTips.CONTENT_URI, ContentValues().apply { put(DataContract.CoachingTips.CARD_TYPE_ID, 4) })
        // logOut returns an rx Single; toBlocking().value() waits for it and must yield true.
        assertEquals(true, PwlyProvider.logOut().toBlocking().value())
        assertEquals(0, count(usage))
        assertEquals(1, count(DataContract.CoachingTips.CONTENT_URI))
    }
}
