package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.exceptions.UnsupportedException;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;

/**
 * Use the Factory class to construct concrete instances of the VirtuosoEvent interface.
 *
 */
public final class InternalEventFactory extends InterfaceFactory {

	/**
	 * No instances; all construction goes through the static methods.
	 */
	private InternalEventFactory() {
		super();
	}

	/**
	 * Constructs and returns a new VirtuosoEvent
	 *
	 * @param id The ID of this VirtuosoEvent object in the database
	 * @param timestamp A UTC timestamp to associate with the event, optional.
	 * @param name The name of the event
	 * @param assetId The ID of the VAsset the event relates to.  This must be a valid asset ID.
	 * @param data An arbitrary string to sent with the event.
	 * @param bearer Describes how the client is connected to the internet, e.g. Wi-Fi, 3G, etc.
	 * @param custom true if this is a custom event built by the client application rather than by Virtuoso
	 * @param provider user supplied provider source for this event
	 * @param user_id user name associated with this and subsequent events
	 * @param assetUuid Asset uuid
	 * @param appState the updated application state
	 * @return A VirtuosoEvent object.
	 * @throws UnsupportedException
	 */
	public static IVirtuosoEvent virtuosoEvent(String id, long timestamp, String name, String assetId, String data, String bearer, boolean custom,
	  						String provider, String user_id, String assetUuid, String appState, String eventUuid) throws UnsupportedException {
		// Both overloads forward every argument unchanged to the inherited virtuosoEventProt; only
		// the type of data differs. Overload resolution uses the static type of data. For example,
		// an int literal such as 5 selects the long overload, and a null selects this String
		// overload.
		return virtuosoEventProt(id, timestamp, name, assetId, data, bearer, custom, provider, user_id, assetUuid, appState, eventUuid);
	}

	/**
	 * Constructs and returns a new VirtuosoEvent
	 *
	 * @param id The ID of this VirtuosoEvent object in the database
	 * @param timestamp A UTC timestamp to associate with the event, optional.
	 * @param name The name of the event
	 * @param assetId The ID of the VAsset the event relates to.  This must be a valid asset ID.
	 * @param data a long value to send with the event.
	 * @param bearer Describes how the client is connected to the internet, e.g. Wi-Fi, 3G, etc.
	 * @param custom true if this is a custom event built by the client application rather than by Virtuoso
	 * @param provider user supplied provider source for this event
	 * @param user_id user name associated with this and subsequent events
	 * @param assetUuid Asset uuid
	 * @param appState the updated application state
	 * @return A VirtuosoEvent object.
	 * @throws UnsupportedException
	 */
	public static IVirtuosoEvent virtuosoEvent(String id, long timestamp, String name, String assetId, long data, String bearer, boolean custom,
											   String provider, String user_id, String assetUuid, String appState, String eventUuid) throws UnsupportedException {
		// Long-data variant; the argument order matches the String overload exactly, so switching
		// between them only changes the data argument.
		return virtuosoEventProt(id, timestamp, name, assetId, data, bearer, custom, provider, user_id, assetUuid, appState, eventUuid);
	}
}
