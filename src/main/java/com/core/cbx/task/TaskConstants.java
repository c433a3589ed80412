/*
 * Keys for the job context map that JobLaucher fills and handlers read, plus a reporting module
 * key.
 */
package com.core.cbx.task;

public interface TaskConstants {

    public static final String LAST_START_ON = "lastStartOn";

    public static final String CURRENT_START_ON = "currentStartOn";

    public static final String ARGS = "args";

    public static final String KEY_REPORTING_MODULE = "system.reporting.module";
}
