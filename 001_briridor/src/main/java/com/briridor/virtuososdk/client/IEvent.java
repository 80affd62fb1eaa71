package com.briridor.virtuososdk.client;

import android.os.Parcelable;

/**
 * A single event log entry
 */

public interface IEvent extends Parcelable {
	
	/**
	 * The unique identifier of this event.
	 * @return the UUID tied to this event
	 */
	public String uuid();

	/**
	 * The asset ID to which this event applies, when that information is available
	 * @return the asset ID
	 */
	public String assetId();
	
	/** Time of the event, in ms since 1/1/1970 00:00:00 UTC
	 * @return the UTC timestamp in ms
	 */
	public long timestamp();
	
	/** A string name describing the event.
	 * @return the event name
	 */
	public String name();

	/** Return the application state associated with this event
	 * @return the appstate
	 */
	public String appState();
		
	/** Return a string-valued representation of the custom event data.
	 * @return the string data
	 */
	public String stringData();
	
	/** Return a numeric representation of the custom event data.
	 * @return the numeric data
	 */
	public long numericData();
	  
	/** Return true if this event has a numeric data component.
	 * @return true if it has numeric data, otherwise false
	 */
	public boolean hasNumericData();
	
	/**
	 * Return a string describing the connectivity during the event
	 * @return a description of the connectivity during the event
	 */
	public String bearer();
	
	/**
	 * If the event was created as a custom event by a client, return true
	 * @return true if this event is an application generated event, otherwise false
	 */
	public boolean custom();

	/**
	 * If the event is an asset-specific event, return the UUID of the asset.
	 * @return the asset UUID
	 */
	public String assetUuid();
}
