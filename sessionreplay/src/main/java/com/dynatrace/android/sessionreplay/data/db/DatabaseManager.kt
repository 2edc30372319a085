/*
 * Gives the session replay code one shared SQLite database and one lazily built DAO per table on
 * top of it. The process-wide instance comes from getInstance. Each DAO getter creates its SQL DAO
 * and mapper the first time it is read, then returns the cached one. The database is opened
 * through SQLHelper only when the first DAO needs it. Session and event DAOs are wired to the DAOs
 * they depend on, so reading sessionDAO also builds eventDAO and the private checkpointDAO.
 */
package com.dynatrace.android.sessionreplay.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.dynatrace.android.sessionreplay.data.daos.CheckpointDAO
import com.dynatrace.android.sessionreplay.data.daos.DataJobDAO
import com.dynatrace.android.sessionreplay.data.daos.EventDAO
import com.dynatrace.android.sessionreplay.data.daos.LogDAO
import com.dynatrace.android.sessionreplay.data.daos.ScreenshotJobDAO
import com.dynatrace.android.sessionreplay.data.daos.SelfMonitoringDAO
import com.dynatrace.android.sessionreplay.data.daos.SessionDAO
import com.dynatrace.android.sessionreplay.data.daos.SessionImageDAO
import com.dynatrace.android.sessionreplay.data.daos.sql.SQLCheckpointDAO
import com.dynatrace.android.sessionreplay.data.daos.sql.SQLDataJobDAO
import com.dynatrace.android.sessionreplay.data.daos.sql.SQLEventDAO
import com.dynatrace.android.sessionreplay.data.daos.sql.SQLLogDAO
import com.dynatrace.android.sessionreplay.data.daos.sql.SQLScreenshotJobDAO
import com.dynatrace.android.sessionreplay.data.daos.sql.SQLSelfMonitoringDAO
import com.dynatrace.android.sessionreplay.data.daos.sql.SQLSessionDAO
import com.dynatrace.android.sessionreplay.data.daos.sql.SQLSessionImageDAO
import com.dynatrace.android.sessionreplay.data.db.sqlite.SQLHelper
import com.dynatrace.android.sessionreplay.data.mappers.CheckpointMapper
import com.dynatrace.android.sessionreplay.data.mappers.DataJobMapper
import com.dynatrace.android.sessionreplay.data.mappers.FromEventMapper
import com.dynatrace.android.sessionreplay.data.mappers.LogMapper
import com.dynatrace.android.sessionreplay.data.mappers.ScreenshotJobMapper
import com.dynatrace.android.sessionreplay.data.mappers.SelfMonitoringMapper
import com.dynatrace.android.sessionreplay.data.mappers.SessionImageMapper
import com.dynatrace.android.sessionreplay.data.mappers.SessionMapper
import com.dynatrace.android.sessionreplay.data.mappers.ToEventMapper

import kotlin.jvm.JvmStatic

internal class DatabaseManager private constructor(context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: DatabaseManager? = null

        @JvmStatic
        fun getInstance(context: Context): DatabaseManager {
            // Double-checked locking: the unlocked read skips the lock once INSTANCE is set, and
            // the second check inside the lock stops two threads that both saw null from creating
            // two instances. Only the application context is passed on, so the long-lived
            // singleton holds no shorter-lived context such as an activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DatabaseManager(context.applicationContext).apply { INSTANCE = this }
            }
        }

        /**
         * Returns a new, uncached instance on every call, bypassing INSTANCE, so each caller gets
         * its own DAOs and its own database handle.
         */
        @JvmStatic
        fun getInstanceForTesting(context: Context): DatabaseManager {
            return DatabaseManager(context.applicationContext)
        }
    }

    /**
     * Each cache starts null and is filled once by its getter under the instance lock.
     */
    private var cachedSessionDAO: SessionDAO? = null
    private var cachedEventDAO: EventDAO? = null
    private var cachedCheckpointDAO: CheckpointDAO? = null
    private var cachedLogDAO: LogDAO? = null
    private var cachedDataJobDAO: DataJobDAO? = null
    private var cachedScreenshotJobDAO: ScreenshotJobDAO? = null
    private var cachedSessionImageDAO: SessionImageDAO? = null
    private var cachedSelfMonitoringDAO: SelfMonitoringDAO? = null

    /**
     * Opened on first DAO creation, not in the constructor. by lazy synchronizes initialization by
     * default, so SQLHelper and the writable database are created once per instance.
     */
    private val db: SQLiteDatabase by lazy {
        val sqlHelper = SQLHelper(context)
        sqlHelper.getWritableDatabase()
    }

    val sessionDAO: SessionDAO
        get() {
            if (cachedSessionDAO == null) {
                synchronized(this) {
                    if (cachedSessionDAO == null) {
                        // Reading eventDAO here runs its getter inside this lock. The nested
                        // synchronized(this) re-enters the same monitor, so the chain session,
                        // event, checkpoint builds without deadlock.
                        cachedSessionDAO = SQLSessionDAO(db, SessionMapper(), eventDAO)
                    }
                }
            }
            // The non-null assertion holds because the branch above always assigns before leaving
            // the lock, unless construction throws, and then the exception propagates.
            return cachedSessionDAO!!
        }

    val eventDAO: EventDAO
        get() {
            if (cachedEventDAO == null) {
                synchronized(this) {
                    if (cachedEventDAO == null) {
                        cachedEventDAO = SQLEventDAO(
                            db, ToEventMapper(), FromEventMapper(), checkpointDAO
                        )
                    }
                }
            }
            return cachedEventDAO!!
        }

    /**
     * Private, so callers cannot reach it; this DAO is only handed to the event DAO.
     */
    private val checkpointDAO: CheckpointDAO
        get() {
            if (cachedCheckpointDAO == null) {
                synchronized(this) {
                    if (cachedCheckpointDAO == null) {
                        cachedCheckpointDAO = SQLCheckpointDAO(db, CheckpointMapper())
                    }
                }
            }
            return cachedCheckpointDAO!!
        }

    val logDAO: LogDAO
        get() {
            if (cachedLogDAO == null) {
                synchronized(this) {
                    if (cachedLogDAO == null) {
                        cachedLogDAO = SQLLogDAO(db, LogMapper())
                    }
                }
            }
            return cachedLogDAO!!
        }

    val dataJobDAO: DataJobDAO
        get() {
            if (cachedDataJobDAO == null) {
                synchronized(this) {
                    if (cachedDataJobDAO == null) {
                        // Every DAO receives the same db handle, so all tables are read and
                        // written through one connection.
                        cachedDataJobDAO = SQLDataJobDAO(db, DataJobMapper())
                    }
                }
            }
            return cachedDataJobDAO!!
        }

    val screenshotJobDAO: ScreenshotJobDAO
        get() {
            if (cachedScreenshotJobDAO == null) {
                synchronized(this) {
                    if (cachedScreenshotJobDAO == null) {
                        cachedScreenshotJobDAO = SQLScreenshotJobDAO(db, ScreenshotJobMapper())
                    }
                }
            }
            return cachedScreenshotJobDAO!!
        }

    val sessionImageDAO: SessionImageDAO
        get() {
            if (cachedSessionImageDAO == null) {
                synchronized(this) {
                    if (cachedSessionImageDAO == null) {
                        cachedSessionImageDAO = SQLSessionImageDAO(db, SessionImageMapper())
                    }
                }
            }
            return cachedSessionImageDAO!!
        }

    val selfMonitoringDAO: SelfMonitoringDAO
        get() {
            if (cachedSelfMonitoringDAO == null) {
                synchronized(this) {
                    if (cachedSelfMonitoringDAO == null) {
                        // As with the other getters, creating this DAO also opens the database if
                        // no DAO has been created yet.
                        cachedSelfMonitoringDAO = SQLSelfMonitoringDAO(db, SelfMonitoringMapper())
                    }
                }
            }
            return cachedSelfMonitoringDAO!!
        }
}
