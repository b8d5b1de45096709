/*
 * Binds positional arguments and runs SQL on a SQLDelight driver, mapping query rows into a list
 * and closing the cursor afterwards.
 */
package com.dordavio.blueprint.rewrite.core.data.db

import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.db.SqlPreparedStatement

/**
 * SQL parameters count from 1, hence i + 1. A type not listed here, such as Float, throws while
 * binding.
 */
private fun SqlPreparedStatement.bindAll(args: Array<out Any?>) = args.forEachIndexed { i, arg ->
    when (arg) {
        // A null of any type binds as a null string.
        null -> bindString(i + 1, null)
        is String -> bindString(i + 1, arg)
        is Double -> bindDouble(i + 1, arg)
        is Int -> bindLong(i + 1, arg.toLong())
        is Long -> bindLong(i + 1, arg)
        is Boolean -> bindLong(i + 1, if (arg) 1L else 0L)
        else -> throw IllegalArgumentException("Cannot bind $arg")
    }
}

/** Runs [sql] with [args] bound in order and maps every row. */
fun <T> SqlDriver.rows(sql: String, vararg args: Any?, map: (SqlCursor) -> T): List<T> =
    executeQuery(null, sql, args.size) { bindAll(args) }.use { cursor ->
        val rows = mutableListOf<T>()
        while (cursor.next()) rows += map(cursor)
        rows
    }

fun SqlDriver.exec(sql: String, vararg args: Any?) = execute(null, sql, args.size) { bindAll(args) }

/**
 * A null column stays null; values outside the Int range are truncated.
 */
fun SqlCursor.int(index: Int): Int? = getLong(index)?.toInt()

/**
 * A null or any value other than 1 reads as false.
 */
fun SqlCursor.bool(index: Int): Boolean = getLong(index) == 1L
