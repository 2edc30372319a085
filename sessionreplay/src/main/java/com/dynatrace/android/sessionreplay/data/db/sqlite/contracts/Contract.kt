/*
 * Defines the session replay database schema as SQL strings: one nested object per table holds its
 * column names plus its CREATE and DROP statements, and two functions run those statements in a
 * fixed order. The session table, keyed by visit_id, is the parent of event, log, screenshotjob,
 * sessionimage and datajob, which all reference it with cascading delete and update. Checkpoint
 * rows in turn cascade from event, while selfmonitoring has no foreign key at all. SQLHelper calls
 * createTables when the database is created, and dropTables followed by createTables on upgrade.
 */
package com.dynatrace.android.sessionreplay.data.db.sqlite.contracts

import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

internal object Contract {

    /**
     * Root table of the schema, with visit_id as its TEXT primary key. When foreign keys are
     * enabled, deleting a row here removes that visit's rows from every table that references it,
     * and changing a visit_id rewrites it in those tables.
     */
    object SessionEntry : BaseColumns {
        const val TABLE_NAME = "session"
        const val COLUMN_VISIT_ID = "visit_id"
        const val COLUMN_DEVICE_HEIGHT = "device_height"
        const val COLUMN_DEVICE_WIDTH = "device_width"

        /**
         * BOOLEAN is not a storage class in SQLite; the declared type gets NUMERIC affinity and
         * its values are held as integers.
         */
        const val COLUMN_IS_PARTIALLY_SENT = "is_partially_sent"
        const val COLUMN_LAST_EVENT_TIMESTAMP = "last_event_timestamp"
        const val COLUMN_STATE = "state"
        const val COLUMN_DID_CRASH = "did_crash"

        const val SQL_CREATE_TABLE =
            "CREATE TABLE $TABLE_NAME (" +
                "$COLUMN_VISIT_ID TEXT PRIMARY KEY," +
                COLUMN_DEVICE_HEIGHT + " INTEGER," +
                COLUMN_DEVICE_WIDTH + " INTEGER," +
                COLUMN_IS_PARTIALLY_SENT + " BOOLEAN," +
                COLUMN_LAST_EVENT_TIMESTAMP + " INTEGER," +
                COLUMN_STATE + " INTEGER," +
                COLUMN_DID_CRASH + " BOOLEAN" +
                ")"

        const val SQL_DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    /**
     * Holds one row per event, with a column for each possible attribute. No column is NOT NULL,
     * so a row may leave any of them null.
     */
    object EventEntry : BaseColumns {
        const val TABLE_NAME = "event"
        /**
         * BaseColumns._ID is "_id", but it is declared TEXT PRIMARY KEY here, so it is not a rowid
         * alias and SQLite never generates it: each id comes from the inserting code, and a
         * duplicate id violates the key.
         */
        const val COLUMN_EVENT_ID = BaseColumns._ID
        const val COLUMN_VISIT_ID = SessionEntry.COLUMN_VISIT_ID
        const val COLUMN_TYPE = "type"
        const val COLUMN_START_TIME = "start_time"
        const val COLUMN_SCREENSHOT_ID = "screenshot_id"
        const val COLUMN_SCREENSHOT_SIZE = "screenshot_size"
        const val COLUMN_INPUT_FIELD = "input_field"
        const val COLUMN_INPUT_VALUE = "input_value"
        const val COLUMN_INPUT_MODIFICATION = "input_modification"
        const val COLUMN_EVENT_SUBTYPE = "event_subtype"
        /**
         * The resolution constants map to the bare height and width columns, which are separate
         * from the view_ and keyboard_ dimension columns.
         */
        const val COLUMN_RESOLUTION_ORIENTATION = "orientation"
        const val COLUMN_RESOLUTION_HEIGHT = "height"
        const val COLUMN_RESOLUTION_WIDTH = "width"
        const val COLUMN_X = "x"
        const val COLUMN_Y = "y"
        const val COLUMN_DURATION = "duration"
        const val COLUMN_SYSTEM_TIMESTAMP = "system_time"
        const val COLUMN_RAGE_TAP = "rage_tap"
        const val COLUMN_WEBVIEW_URL = "url"
        const val COLUMN_KEYBOARD_POSITION_X = "keyboard_position_x"
        const val COLUMN_KEYBOARD_POSITION_Y = "keyboard_position_y"
        const val COLUMN_KEYBOARD_WIDTH = "keyboard_width"
        const val COLUMN_KEYBOARD_HEIGHT = "keyboard_height"
        const val COLUMN_VIEW_HEIGHT = "view_height"
        const val COLUMN_VIEW_WIDTH = "view_width"
        const val COLUMN_VIEW_POSITION_X = "view_position_x"
        const val COLUMN_VIEW_POSITION_Y = "view_position_y"
        const val COLUMN_VIEW_MASKED = "view_is_masked"
        const val COLUMN_NAME = "name"

        /**
         * The trailing FOREIGN KEY ties each event to a session, so deleting a session deletes its
         * events, and that deletion in turn removes their checkpoints.
         */
        const val SQL_CREATE_TABLE =
            "CREATE TABLE $TABLE_NAME (" +
                COLUMN_EVENT_ID + " TEXT PRIMARY KEY," +
                "$COLUMN_VISIT_ID TEXT," +
                COLUMN_TYPE + " TEXT," +
                COLUMN_START_TIME + " INTEGER," +
                COLUMN_SCREENSHOT_ID + " TEXT," +
                COLUMN_SCREENSHOT_SIZE + " INTEGER," +
                COLUMN_INPUT_FIELD + " TEXT," +
                COLUMN_INPUT_VALUE + " TEXT," +
                COLUMN_INPUT_MODIFICATION + " TEXT," +
                COLUMN_EVENT_SUBTYPE + " TEXT," +
                COLUMN_RESOLUTION_ORIENTATION + " INTEGER," +
                COLUMN_RESOLUTION_HEIGHT + " INTEGER," +
                COLUMN_RESOLUTION_WIDTH + " INTEGER," +
                COLUMN_X + " INTEGER," +
                COLUMN_Y + " INTEGER," +
                COLUMN_DURATION + " INTEGER," +
                COLUMN_WEBVIEW_URL + " TEXT," +
                COLUMN_VIEW_HEIGHT + " INTEGER," +
                COLUMN_VIEW_WIDTH + " INTEGER," +
                COLUMN_VIEW_POSITION_X + " INTEGER," +
                COLUMN_VIEW_POSITION_Y + " INTEGER," +
                COLUMN_VIEW_MASKED + " BOOLEAN," +
                COLUMN_NAME + " TEXT," +
                COLUMN_KEYBOARD_POSITION_X + " INTEGER," +
                COLUMN_KEYBOARD_POSITION_Y + " INTEGER," +
                COLUMN_KEYBOARD_WIDTH + " INTEGER," +
                COLUMN_KEYBOARD_HEIGHT + " INTEGER," +
                COLUMN_SYSTEM_TIMESTAMP + " INTEGER," +
                COLUMN_RAGE_TAP + " INTEGER," +
                "FOREIGN KEY(" + COLUMN_VISIT_ID + ") references " + SessionEntry.TABLE_NAME + "(" + SessionEntry.COLUMN_VISIT_ID + ") ON DELETE CASCADE ON UPDATE CASCADE" +
                ")"

        const val SQL_DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    /**
     * Stores elapsed time and x/y values, each row belonging to one event through event_id.
     */
    object CheckpointEntry : BaseColumns {
        const val TABLE_NAME = "checkpoint"
        const val COLUMN_CHECKPOINT_ID = "_id"
        const val COLUMN_EVENT_ID = "event_id"
        const val COLUMN_ELAPSED_TIME = "elapsed_time"
        const val COLUMN_X = "x"
        const val COLUMN_Y = "y"

        const val SQL_CREATE_TABLE =
            "CREATE TABLE $TABLE_NAME (" +
                COLUMN_CHECKPOINT_ID + " INTEGER PRIMARY KEY," +
                COLUMN_ELAPSED_TIME + " INTEGER," +
                COLUMN_X + " INTEGER," +
                COLUMN_Y + " INTEGER," +
                "$COLUMN_EVENT_ID TEXT," +
                "FOREIGN KEY($COLUMN_EVENT_ID) references " + EventEntry.TABLE_NAME + "(" + EventEntry.COLUMN_EVENT_ID + ") ON DELETE CASCADE" +
                ")"

        const val SQL_DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    /**
     * Stores timestamped text values per visit, and _id is again a rowid alias that SQLite fills
     * in.
     */
    object LogEntry : BaseColumns {
        const val TABLE_NAME = "log"
        const val COLUMN_LOG_ID = "_id"
        const val COLUMN_VISIT_ID = SessionEntry.COLUMN_VISIT_ID
        const val COLUMN_TIME = "time"
        const val COLUMN_VALUE = "value"

        const val SQL_CREATE_TABLE =
            "CREATE TABLE $TABLE_NAME (" +
                COLUMN_LOG_ID + " INTEGER PRIMARY KEY," +
                "$COLUMN_VISIT_ID TEXT," +
                COLUMN_TIME + " INTEGER," +
                COLUMN_VALUE + " TEXT," +
                "FOREIGN KEY(" + COLUMN_VISIT_ID + ") references " + SessionEntry.TABLE_NAME + "(" + SessionEntry.COLUMN_VISIT_ID + ") ON DELETE CASCADE ON UPDATE CASCADE" +
                ")"

        const val SQL_DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    object ScreenshotJobEntry : BaseColumns {
        const val TABLE_NAME = "screenshotjob"

        /**
         * Like sessionimage and datajob, this table uses a TEXT key named id rather than _id, so
         * the inserting code must supply it.
         */
        const val COLUMN_ID = "id"
        const val COLUMN_TIME = "time"
        const val COLUMN_VISIT_ID = SessionEntry.COLUMN_VISIT_ID
        const val COLUMN_VISITOR_ID = "visitor_id"
        const val COLUMN_SCREENSHOT_ID = "screenshot_id"

        const val SQL_CREATE_TABLE =
            "CREATE TABLE $TABLE_NAME (" +
                COLUMN_ID + " TEXT PRIMARY KEY," +
                "$COLUMN_VISIT_ID TEXT," +
                COLUMN_TIME + " INTEGER," +
                COLUMN_VISITOR_ID + " TEXT," +
                COLUMN_SCREENSHOT_ID + " TEXT," +
                "FOREIGN KEY(" + COLUMN_VISIT_ID + ") references " + SessionEntry.TABLE_NAME + "(" + SessionEntry.COLUMN_VISIT_ID + ") ON DELETE CASCADE ON UPDATE CASCADE" +
                ")"

        const val SQL_DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    object SessionImageEntry : BaseColumns {
        const val TABLE_NAME = "sessionimage"

        const val COLUMN_ID = "id"
        const val COLUMN_VISIT_ID = SessionEntry.COLUMN_VISIT_ID
        const val COLUMN_SCREENSHOT_ID = "screenshot_id"

        const val SQL_CREATE_TABLE =
            "CREATE TABLE $TABLE_NAME (" +
                COLUMN_ID + " TEXT PRIMARY KEY," +
                "$COLUMN_VISIT_ID TEXT," +
                COLUMN_SCREENSHOT_ID + " TEXT," +
                "FOREIGN KEY(" + COLUMN_VISIT_ID + ") references " + SessionEntry.TABLE_NAME + "(" + SessionEntry.COLUMN_VISIT_ID + ") ON DELETE CASCADE ON UPDATE CASCADE" +
                ")"

        const val SQL_DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    /**
     * Stores a BLOB of data with an integer protocol_version and start time. Each row belongs to a
     * visit and disappears with its session through the cascading foreign key.
     */
    object DataJobEntry : BaseColumns {
        const val TABLE_NAME = "datajob"

        const val COLUMN_ID = "id"
        const val COLUMN_PROTOCOL_VERSION = "protocol_version"
        const val COLUMN_DATA = "data"
        const val COLUMN_START_TIME = "start_time"
        const val COLUMN_VISIT_ID = SessionEntry.COLUMN_VISIT_ID

        const val SQL_CREATE_TABLE =
            "CREATE TABLE $TABLE_NAME (" +
                COLUMN_ID + " TEXT PRIMARY KEY," +
                COLUMN_PROTOCOL_VERSION + " INTEGER," +
                COLUMN_DATA + " BLOB," +
                COLUMN_START_TIME + " INTEGER," +
                "$COLUMN_VISIT_ID TEXT," +
                "FOREIGN KEY(" + COLUMN_VISIT_ID + ") references " + SessionEntry.TABLE_NAME + "(" + SessionEntry.COLUMN_VISIT_ID + ") ON DELETE CASCADE ON UPDATE CASCADE" +
                ")"

        const val SQL_DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    /**
     * The only table that has a visit_id but no foreign key. Its rows survive the deletion of
     * their session and may hold a visit_id that matches no session row.
     */
    object SelfMonitoringEntry : BaseColumns {
        const val TABLE_NAME = "selfmonitoring"

        const val COLUMN_ID = "id"
        const val COLUMN_VISIT_ID = SessionEntry.COLUMN_VISIT_ID
        const val COLUMN_CREATION_TIME = "creation_time"
        const val COLUMN_SERIALIZATION = "serialization"
        const val COLUMN_TYPE = "type"

        const val SQL_CREATE_TABLE =
            "CREATE TABLE $TABLE_NAME (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "$COLUMN_VISIT_ID TEXT," +
                COLUMN_CREATION_TIME + " INTEGER," +
                COLUMN_SERIALIZATION + " TEXT," +
                COLUMN_TYPE + " INTEGER" +
                ")"

        const val SQL_DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    /**
     * Parent tables are created before the tables that reference them: session comes first, and
     * event comes before checkpoint. Selfmonitoring, which references nothing, is created last.
     */
    fun createTables(db: SQLiteDatabase) {
        db.execSQL(SessionEntry.SQL_CREATE_TABLE)
        db.execSQL(SessionImageEntry.SQL_CREATE_TABLE)
        db.execSQL(EventEntry.SQL_CREATE_TABLE)
        db.execSQL(CheckpointEntry.SQL_CREATE_TABLE)
        db.execSQL(LogEntry.SQL_CREATE_TABLE)
        db.execSQL(DataJobEntry.SQL_CREATE_TABLE)
        db.execSQL(ScreenshotJobEntry.SQL_CREATE_TABLE)
        db.execSQL(SelfMonitoringEntry.SQL_CREATE_TABLE)
    }

    /**
     * Drops tables in reverse dependency order, so every table that references session or event is
     * gone before those two are dropped. With foreign_keys on, DROP TABLE performs an implicit
     * DELETE that would check or cascade into child rows that still exist. IF EXISTS lets an
     * absent table be skipped without an error.
     */
    fun dropTables(db: SQLiteDatabase) {
        db.execSQL(ScreenshotJobEntry.SQL_DROP_TABLE)
        db.execSQL(SessionImageEntry.SQL_DROP_TABLE)
        db.execSQL(DataJobEntry.SQL_DROP_TABLE)
        db.execSQL(LogEntry.SQL_DROP_TABLE)
        db.execSQL(CheckpointEntry.SQL_DROP_TABLE)
        db.execSQL(EventEntry.SQL_DROP_TABLE)
        db.execSQL(SessionEntry.SQL_DROP_TABLE)
        db.execSQL(SelfMonitoringEntry.SQL_DROP_TABLE)
    }
}
