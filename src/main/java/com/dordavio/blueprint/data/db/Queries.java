/*
 * Empties a table by dropping it, if present, then running the caller's CREATE statement on the
 * provider's SQLBrite database.
 */
package com.dordavio.blueprint.data.db;

import com.squareup.sqlbrite.BriteDatabase;

/** Statements run on the provider's database. */
class Queries {

    static boolean dropAndRecreateTable(String table, String createSql) {
        BriteDatabase db = PwlyProvider.getBriteDb();
        db.execute("DROP TABLE IF EXISTS " + table);
        db.execute(createSql);
        return true;
    }
}
