/*
 * Stores, lists and deletes SDK events through the app's content provider at the event URI built
 * from the authority. addEvent drops events while the backplane is disabled or not started, unless
 * the event is named "reset". It then broadcasts the event under the action authority plus event
 * name, adds the user id and provider to its values, logs them and inserts the row. getEvents
 * reads rows back in ascending _ID order and rebuilds each event, choosing the numeric or string
 * factory call by the row's numeric flag. The delete methods remove rows up to an id, up to a
 * timestamp, or all at once.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.exceptions.UnsupportedException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.internal.interfaces.InternalEventFactory;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public final class EventInstance  implements IEventInstance  {

	/**
	 * Taken from the context once in the constructor; every insert, query and delete in this class
	 * goes through it.
	 */
	private ContentResolver contentResolver;
	private Context context;
	/**
	 * Used both to build the event content URI and as the prefix of broadcast action names.
	 */
	private String authority;
	private final IInternalBackplaneSettings backplaneSettings;
	private final IRegistryInstance registryInstance;

	@Inject
	public EventInstance(@Named("ApplicationContext") Context context,
						 @Named("AppAuthority") String authority,
						 IInternalBackplaneSettings backplaneSettings, IRegistryInstance registryInstance) {
		this.context = context; 
		this.contentResolver = context.getContentResolver();
		this.authority = authority;
		this.backplaneSettings = backplaneSettings;
		this.registryInstance = registryInstance;
	}

	/**
	 * Writes one "key: value" line ended by CRLF; a null value is appended as the text "null".
	 */
	private static StringBuilder appendEntry(StringBuilder builder, String key, String value) {
		builder.append(key);
		builder.append(": ");
		builder.append(value);
		builder.append("\r\n");
		return builder;
	}

	/**
	 * The values must hold TIME, CUSTOM and HAS_NUMERIC_DATA, because each is unboxed or has
	 * toString called on it, so a missing one throws a NullPointerException before anything is
	 * logged.
	 */
	public static void logEventCreation(ContentValues values, String authority) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\r\n");
		appendEntry(sb, "name", values.getAsString(Event.EventColumns.NAME));
		appendEntry(sb, "timestamp", values.getAsLong(Event.EventColumns.TIME).toString());
		appendEntry(sb, "asset_id", values.getAsString(Event.EventColumns.ASSET_ID));
		appendEntry(sb, "asset_uuid", values.getAsString(Event.EventColumns.ASSET_UUID));
		appendEntry(sb, "uuid", values.getAsString(Event.EventColumns.EVENT_UUID));
		appendEntry(sb, "app_state", values.getAsString(Event.EventColumns.APP_STATE));
		appendEntry(sb, "bearer", values.getAsString(Event.EventColumns.BEARER));
		appendEntry(sb, "provider", values.getAsString(Event.EventColumns.PROVIDER));
		appendEntry(sb, "custom", values.getAsInteger(Event.EventColumns.CUSTOM).toString());

		String data;
		// Only a flag of exactly 1 selects the numeric column, so a numeric value of 42 is logged
		// as "42". Any other flag value logs the string column instead.
		if (values.getAsInteger(Event.EventColumns.HAS_NUMERIC_DATA) == 1) {
			data = values.getAsLong(Event.EventColumns.NUMERIC_DATA).toString();
		} else {
			data = values.getAsString(Event.EventColumns.STRING_DATA);
		}
		appendEntry(sb, "data", data);
		appendEntry(sb, "user_id", values.getAsString(Event.EventColumns.USER_ID));

		sb.append("\r\n}");
		// The action text joins the authority and the event name with no separator, so "auth" and
		// "start" give "authstart", the same string addEvent broadcasts on.
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
		CnCLogger.Log.d("Adding Event: " + values.getAsString(Event.EventColumns.NAME) + " action(" + authority 
				+ values.getAsString(Event.EventColumns.NAME) + ") Data: " +sb.toString());
	}

	/**
	 * Returns null for a null event, a discarded event or a failed insert; otherwise it returns
	 * the URI of the new row.
	 */
	@Override
	public Uri addEvent(IVirtuosoEvent e) {
		if (null == e) return null;
		// A name of "reset" in any letter case skips both backplane checks, so it is stored even
		// when the backplane is disabled or not started. The name must be non-null.
		if (! e.name().equalsIgnoreCase("reset")) {
			if(backplaneSettings.getBackplaneFeatureDisabled()) {
				if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.d("Discarding Event: " + e.name() + " - Backplane Disabled.");
				return null;
			}
			// A startup time of zero or less counts as not started.
			if(backplaneSettings.getStartupTime() <= 0) {
				if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.d("Discarding Event: " + e.name() + " - Backplane not started.");
				return null;
			}
		}
		// notify on any starting event registrations
		com.briridor.virtuososdk.interfaces.toolkit.Event event = new com.briridor.virtuososdk.interfaces.toolkit.Event(e);
		Intent intent = new Intent(authority + event.name());
		Bundle bnd = new Bundle();
		intent.setExtrasClassLoader(com.briridor.virtuososdk.interfaces.toolkit.Event.class.getClassLoader());
		bnd.putParcelable("notification_event", event);
		// Listeners are notified before the insert, so a broadcast goes out even when the insert
		// later fails.
		CommonUtil.Broadcasts.sendBroadcast(authority + event.name(), bnd);
		// The event must be a VirtuosoEvent, or the cast throws; user id and provider are written
		// into the values it returns.
		ContentValues values = ((VirtuosoEvent)e).getContentValues();
		values.put(Event.EventColumns.USER_ID,backplaneSettings.getUserId());
		String provider = e.provider();
		// An empty or null provider on the event falls back to the "provider" entry in the
		// registry.
		if(TextUtils.isEmpty(provider))
		{
			provider = registryInstance.get("provider");
		}
		values.put(Event.EventColumns.PROVIDER, provider);
		// Logging happens before the insert, so even a failed insert leaves the event's values in
		// the log.
		logEventCreation(values, authority);

		Uri row = null;
		// Any exception from the provider is logged and turned into a null result rather than
		// passed on.
		try {
			row = contentResolver.insert(Event.EventColumns.CONTENT_URI(authority), values);
		} catch (Exception iae) {
			CnCLogger.Log.e("Failed to insert event in to db.", iae);
		}
		return row;
	}

	@Override
	public void deleteEventsTo(int eventId) {
		// Removes every row whose _ID is at or below eventId, so 10 removes ids 1 to 10. Because
		// getEvents lists in _ID order, the last id listed covers every row listed.
		int deleted = contentResolver.delete(Event.EventColumns.CONTENT_URI(authority),
				Event.EventColumns._ID + "<=" + eventId, null);
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) 
		CnCLogger.Log.i("Deleted: " + deleted);
	}

	@Override
	public void deleteEventsToTimeStamp(long timeStamp) {
		// The bound is inclusive: a row stamped exactly at timeStamp is deleted too.
		int deleted = contentResolver.delete(Event.EventColumns.CONTENT_URI(authority),
				Event.EventColumns.TIME + "<=" + timeStamp, null);
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) 
		CnCLogger.Log.i("Deleted: " + deleted);
	}

	@Override
	public void deleteAllEvents () {
		// A null selection deletes every row in the event table.
		int deleted = contentResolver.delete(Event.EventColumns.CONTENT_URI(authority), null, null);
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) 
		CnCLogger.Log.i("Deleted: " + deleted);
	}

	/**
	 * True when an event of this name for this asset uuid is stored with a time after afterTime.
	 */
	@Override
	public boolean checkEventExistsForAssetInTimeframe(String eventName, String assetUuid, long afterTime) {
		// The time test is strict, so a row stamped exactly at afterTime does not count. Only _ID
		// is projected because just the row count matters, and a null cursor gives false.
		Cursor cursor = contentResolver.query(Event.EventColumns.CONTENT_URI(authority),
				new String[]{Event.EventColumns._ID},
				Event.EventColumns.NAME + "=? AND " + Event.EventColumns.ASSET_UUID + "=? AND " + Event.EventColumns.TIME + ">?",
				new String[]{eventName, assetUuid, String.valueOf(afterTime)}, null);
		try {
			return cursor != null && cursor.getCount() > 0;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	@Override
	public List<IVirtuosoEvent> getEvents() {
		// Get the iteration cursor in the same order the events were created
		List<IVirtuosoEvent> list = new ArrayList<>();

		Cursor cursor = null;
		try {
			// Ascending _ID returns rows in insertion order, which is the order of the returned
			// list.
			String sortOrder = Event.EventColumns._ID + " ASC";
			cursor = contentResolver.query(Event.EventColumns.CONTENT_URI(authority),
					null, //projection
					null, null, sortOrder);

			// A null cursor from the provider gives an empty list, not null.
			if (cursor == null) return list;

			// Column indices are resolved once before the loop because a null projection returns
			// every column of the table.
			int idCol = cursor.getColumnIndex(Event.EventColumns._ID);
			int timeCol = cursor.getColumnIndex(Event.EventColumns.TIME);
			int nameCol = cursor.getColumnIndex(Event.EventColumns.NAME);
			int assetCol = cursor.getColumnIndex(Event.EventColumns.ASSET_ID);
			int stringCol = cursor.getColumnIndex(Event.EventColumns.STRING_DATA);
			int numberCol = cursor.getColumnIndex(Event.EventColumns.NUMERIC_DATA);
			int containsNumberCol = cursor.getColumnIndex(Event.EventColumns.HAS_NUMERIC_DATA);
			int bearerCol = cursor.getColumnIndex(Event.EventColumns.BEARER);
			int customCol = cursor.getColumnIndex(Event.EventColumns.CUSTOM);
			int providerCol= cursor.getColumnIndex(Event.EventColumns.PROVIDER);
			int userIdCol= cursor.getColumnIndex(Event.EventColumns.USER_ID);
			int assetUuidCol= cursor.getColumnIndex(Event.EventColumns.ASSET_UUID);
			int appStateCol= cursor.getColumnIndex(Event.EventColumns.APP_STATE);
			int eventUuidCol = cursor.getColumnIndex(Event.EventColumns.EVENT_UUID);
			IVirtuosoEvent e;

			while (cursor.moveToNext()) {
				// Any nonzero value sets the custom flag; the numeric-data test below likewise
				// accepts any nonzero value.
				boolean isCustom = cursor.getInt(customCol) != 0;
				int eventId = cursor.getInt(idCol);
				if (cursor.getInt(containsNumberCol) != 0) {
					try {
						e = InternalEventFactory.virtuosoEvent(String.valueOf(eventId),
								cursor.getLong(timeCol),
								cursor.getString(nameCol),
								cursor.getString(assetCol),
								cursor.getLong(numberCol),
								cursor.getString(bearerCol),
								isCustom,
								cursor.getString(providerCol),
								cursor.getString(userIdCol),
								cursor.getString(assetUuidCol),
								cursor.getString(appStateCol),
								cursor.getString(eventUuidCol));
						// A numeric row can also carry string data; it is attached through setData
						// only when it is non-empty.
						String data = cursor.getString(stringCol);
						if (null != data && 0 < data.length()) {
							((IEngVEvent) e).setData(data);
						}
						list.add(e);
					} catch (UnsupportedException ex) {
						throw new RuntimeException("Backplane Events are not supported should not be any need to get a listing of them");
					}
				} else {
					try {
						// String rows pass the string column as the event data, which may be null.
						e = InternalEventFactory.virtuosoEvent(String.valueOf(eventId),
								cursor.getLong(timeCol),
								cursor.getString(nameCol),
								cursor.getString(assetCol),
								cursor.getString(stringCol),
								cursor.getString(bearerCol),
								isCustom,
								cursor.getString(providerCol),
								cursor.getString(userIdCol),
								cursor.getString(assetUuidCol),
								cursor.getString(appStateCol),
								cursor.getString(eventUuidCol));
						list.add(e);
					} catch (UnsupportedException ex) {
						throw new RuntimeException("Backplane Events are not supported should not be any need to get a listing of them");

					}
				}
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return list;
	}
}
