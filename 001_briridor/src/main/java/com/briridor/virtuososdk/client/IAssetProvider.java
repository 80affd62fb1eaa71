package com.briridor.virtuososdk.client;

import android.database.Cursor;
import android.net.Uri;

/**
 * Gives a cursor over a set of assets.
 */
public interface IAssetProvider {

	/** @return a cursor over all rows */
	Cursor getCursor();

	/** @return a cursor over the rows the selection picks */
	Cursor getCursor(String[] projection, String selection, String[] selectionArgs);

	/** @return a cursor over the rows the selection picks, in the sort order given */
	Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder);

	/** @return the content uri of the rows */
	Uri CONTENT_URI();
}
