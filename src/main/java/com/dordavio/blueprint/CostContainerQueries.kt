/*
 * Declares the stored queries for cost containers: insert, an existence check, delete-all, and a
 * lookup by granularity and two timestamp values, with Transacter letting callers group calls in a
 * transaction.
 */
package com.dordavio.blueprint

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface CostContainerQueries : Transacter {
    fun insert(costContainer: CostContainer)

    fun hasAnyCostContainer(): Query<Boolean>

    fun deleteAll()

    fun costContainersBetween(
        granularity: String,
        timestamp: String,
        timestamp_: String
    ): Query<CostContainer>

    /**
     * Same lookup, but each row's seven column values go to mapper, so callers build their own
     * type T instead of CostContainer.
     */
    fun <T : Any> costContainersBetween(
        granularity: String,
        timestamp: String,
        timestamp_: String,
        mapper: (
            String,
            Double?,
            Double?,
            Int?,
            Int?,
            String?,
            String?
        ) -> T
    ): Query<T>
}
