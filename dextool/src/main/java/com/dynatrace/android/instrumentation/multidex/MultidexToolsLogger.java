/*
 * Subclass of BaseLogger that supplies RecordFormatter through getFormatter. MultidexTools names
 * this class as the logger class whenever it has to create its own controller.
 */
package com.dynatrace.android.instrumentation.multidex;

import com.dynatrace.android.instrumentation.diag.logging.BaseLogger;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Logger for the multidex tools, writing only the formatted message of each record.
 */

public class MultidexToolsLogger extends BaseLogger {

    @Override
    protected Formatter getFormatter() {
        return new RecordFormatter();
    }
    
    protected class RecordFormatter extends BaseLogger.LogFormatter {

        protected RecordFormatter() {
            super();
        }

        /**
         * formatMessage fills in the record's parameters and resource bundle. No level, time or
         * source is added.
         */
        protected StringBuilder formatRecord(LogRecord record) {
            StringBuilder sb = new StringBuilder();
            sb.append(formatMessage(record));
            return sb;
        }
    }

}
