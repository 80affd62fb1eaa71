package com.briridor.virtuososdk.client.database;

import android.database.Cursor;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Extension functions to handle the case where some Asset items are serialized with Base64.
 */
public final class Extensions {
    /**
     * Only static helpers live here, so instantiation is blocked.
     */
    private Extensions() {}

    public static class AssetCursorWrapper {

        /**
         * Retrieve any Base64 serialized object from the database against an asset.
         *
         * @param cursor pointing to the row to retrieve, positioned at the row to retrieve
         * @param columnIndex of the column with the base64 serialized data
         * @param <T> the object type to deserialize to
         * @return the base64 deserialized object.
         */
        public static <T> T getBase64DeserializedObject(Cursor cursor, int columnIndex ) {
            try{
                // Because of erasure the cast is unchecked. A wrong T is not caught here; it shows
                // up as a ClassCastException where the caller uses the result.
                @SuppressWarnings("unchecked")
                T t = (T) Common.Base64Serialization.deserialize(cursor.getString(columnIndex));
                return t;
            } catch (Throwable e) {
                // Any Throwable, such as a bad column index or undecodable data, is logged and
                // turned into a null return, so callers must handle null.
                CnCLogger.Log.e("Retrieval of Base64 serialized object failed for column: %s", columnIndex, e);
            }
            return null;
        }
    }
}
