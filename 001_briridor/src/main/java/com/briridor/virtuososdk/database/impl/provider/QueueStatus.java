package com.briridor.virtuososdk.database.impl.provider;

import android.provider.BaseColumns;

/**
 * Column constants for the queue status row. Not instantiable.
 */
public final class QueueStatus {
	
    private QueueStatus() {}

    /**
     * Constants for the active state queue notification item
     */
    public static final class QueueStatusColumns implements BaseColumns {
        /**
         * Cannot be instantiated
         */
        private QueueStatusColumns() {}
        
        /**
         * The unique identification of this row
         */
        public static final String _ID = "_id";
        /**
         * The active queue index
         */
        public static final String ACTIVE = "queueIndex";
        
        /**
         * Projects only ACTIVE; _ID is not included.
         */
        public static String[] DEFAULT_PROJECTION = new String[] {QueueStatusColumns.ACTIVE};
    }
     
}
