/*
 * Holds the history table name and its column names as constants, so SQL built elsewhere uses the
 * same spelling; the private constructor stops anyone creating an instance.
 */
package com.zendavia.d_manager.browser.download.manager.Dat;

import android.provider.BaseColumns;

public class HistoryContract {

    private HistoryContract(){};

    public static abstract class HistoryEntry implements BaseColumns{

        public static final String TABLE_NAME ="HistoryTable";

        public static final String COLOUMN_ID ="_id";
        public static final String COLOUMN_TITLE ="title";
        public static final String COLOUMN_URL ="url";
        public static final String COLOUMN_TIME_IN_MILLISECONDS ="timeInMilliSeconds";

    }
}
