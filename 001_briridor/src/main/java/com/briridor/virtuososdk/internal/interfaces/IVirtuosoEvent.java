/*
 * Describes an event as a Parcelable, so it can travel in Android parcels, with read accessors for
 * its fields and a save(Context) that reports its outcome as a boolean.
 */
package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;
import android.os.Parcelable;

public interface IVirtuosoEvent extends Parcelable {

	public String eventid();

	public long timestamp();

	public String name();

	public String assetId();

	public String stringData();

	public long numericData();

	public boolean hasNumericData();

	public String bearer();

	public boolean custom();

	public String provider();

	public String assetUuid();

	public String appState();

	public String eventUuid();

	public boolean save(Context context);
}
