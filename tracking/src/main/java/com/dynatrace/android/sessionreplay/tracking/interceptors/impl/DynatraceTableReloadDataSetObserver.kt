/*
 * Runs the supplied handler each time an observed adapter reports that its data changed.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.database.DataSetObserver

internal class DynatraceTableReloadDataSetObserver(
        private val handler: () -> Unit
) : DataSetObserver() {

    override fun onChanged() {
        super.onChanged()
        handler.invoke()
    }

}
