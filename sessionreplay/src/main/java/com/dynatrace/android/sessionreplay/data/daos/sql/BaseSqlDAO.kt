/*
 * Gives each table-bound DAO shared SQLite reads, updates and deletes over the one table named at
 * construction. Every read goes through getResults. That method queries all columns, hands each
 * row to the subclass's map and collects the results into a list. The read methods differ only in
 * the WHERE clause and the sort order they pass down. Column names are placed into the SQL text,
 * while values are always bound as arguments.
 */
package com.dynatrace.android.sessionreplay.data.daos.sql

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

internal abstract class BaseSqlDAO<T>(
    protected val db: SQLiteDatabase,
    private val tableName: String,
) {
    protected fun get(
        idColumn: String,
        id: String,
    ): T? {
        // Returns the first match, or null when no row matches. With duplicate ids and no sort
        // order, SQLite decides which row comes first.
        val results = getByAttribute(idColumn, id)

        return when (results.isEmpty()) {
            true -> null
            false -> results[0]
        }
    }

    protected fun getByRange(
        attributeKey: String,
        attributeRangeStartValue: String,
        attributeRangeEndValue: String,
        orderBy: String? = null,
    ): List<T> {
        // Both ends are inclusive, so a range with equal start and end behaves like
        // getByAttribute.
        val selection = "$attributeKey >= ? AND $attributeKey <= ?"
        val selectionArgs: Array<String?> = arrayOf(attributeRangeStartValue, attributeRangeEndValue)

        return getResults(selection, selectionArgs, orderBy)
    }

    protected fun getByAttribute(
        attributeKey: String,
        attributeValue: String,
        orderBy: String? = null,
    ): List<T> {
        val selection = "$attributeKey = ?"
        val selectionArgs: Array<String?> = arrayOf(attributeValue)

        return getResults(selection, selectionArgs, orderBy)
    }

    protected fun getAllRecords(): List<T> {
        val selection = null
        val selectionArgs = null

        return getResults(selection, selectionArgs)
    }

    /**
     * Turns the cursor's current row into one item. getResults calls it once per row while walking
     * the cursor, so it must not move the cursor or rows would be skipped.
     */
    protected abstract fun map(cursor: Cursor): T

    protected fun update(
        attributeKey: String,
        attributeValue: String,
        values: ContentValues,
    ) {
        val selection = "$attributeKey = ?"
        val selectionArgs: Array<String?> = arrayOf(attributeValue)

        db.update(tableName, values, selection, selectionArgs)
    }

    protected fun delete(
        attributeKey: String,
        attributeValue: String,
    ) {
        val selection = "$attributeKey = ?"
        val selectionArgs: Array<String?> = arrayOf(attributeValue)

        db.delete(tableName, selection, selectionArgs)
    }

    protected fun deleteAllRecords(
        whereClause: String? = null,
        whereArgs: Array<String>? = null,
    ) {
        // A null whereClause removes every row of the table.
        db.delete(tableName, whereClause, whereArgs)
    }

    protected fun getResults(
        selection: String?,
        selectionArgs: Array<String?>?,
        orderBy: String? = null,
    ): List<T> {
        val cursor =
            db.query(
                tableName, // The table to query
                null, // The array of columns to return (pass null to get all)
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                orderBy, // The sort order
            )

        val items = mutableListOf<T>()

        while (cursor.moveToNext()) {
            val item = map(cursor)

            items.add(item)
        }
        // The cursor is closed only after all rows are mapped, because map reads from the live
        // cursor.
        cursor.close()

        return items
    }
}
