package com.dynatrace.android.sessionreplay.model

/**
 * Errors returned from db layer on failed calls.
 */
sealed class DataError {

    /**
     * The save in the database failed.
     *
     * @property throwable the throwable that caused the failure
     */
    data class SaveError(val throwable: Throwable) : DataError()

    /**
     * The update in the database failed.
     *
     * @property throwable the throwable that caused the failure
     */
    data class UpdateError(val throwable: Throwable) : DataError()

    /**
     * Object wasn't found in the database.
     */
    object NotFound : DataError() {
        /**
         * The data classes print their throwable automatically; this object needs its own toString
         * or it prints the class name with a hash.
         */
        override fun toString(): String {
            return "DataError.NotFound"
        }
    }
}
