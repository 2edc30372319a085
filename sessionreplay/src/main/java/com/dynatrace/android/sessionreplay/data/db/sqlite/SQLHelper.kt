/*
 * Opens the session replay SQLite database, turns on foreign key enforcement each time a
 * connection opens, and builds the schema from Contract. A version upgrade drops every table and
 * recreates it, so all stored data is discarded.
 */
package com.dynatrace.android.sessionreplay.data.db.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.dynatrace.android.sessionreplay.data.db.sqlite.contracts.Contract

internal open class SQLHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // SQLite leaves foreign keys off on each new connection, so without this the cascading
        // deletes and updates declared in Contract would never run.
        db.execSQL("PRAGMA foreign_keys = ON;")
    }

    override fun onCreate(db: SQLiteDatabase) {
        Contract.createTables(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Contract.dropTables(db)
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Downgrades are ignored; the existing tables are left untouched
    }

    companion object {
        const val DATABASE_VERSION = 17
        const val DATABASE_NAME = "dynatrace-sessionreplay.db"
    }
}
