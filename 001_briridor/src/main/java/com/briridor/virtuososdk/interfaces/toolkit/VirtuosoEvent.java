package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the IVirtuosoEvent interface. For more information on use of this interface please see
 * the {@link IVirtuosoEvent} documentation.
 * @see IVirtuosoEvent
 */
public class VirtuosoEvent implements IEngVEvent {

    private static final String EXTRA_DATA = "virtuoso_internal_extra";

    private static final String SDATA = "virtuoso_sdata";

    
    /**
     * Parcelable Creator.
     */
    public static final Parcelable.Creator<IVirtuosoEvent> CREATOR =
        new Parcelable.Creator<IVirtuosoEvent>()
        {
            public VirtuosoEvent createFromParcel(Parcel in) {
                return new VirtuosoEvent(in);
            }

            public VirtuosoEvent[] newArray(int aSize) {
                return new VirtuosoEvent[aSize];
            }
        };

    /****
     * Fields that can be provided by the caller
     ****/
    private String iName;
    private String iData;
    private String iAssetid;
    private long iNumericData;
    private boolean hasNumericData;
    private boolean iCustom = false;
    private String iBearer;
    private long iTimestamp;
    private String iUserId;
    private String iId;
    private int iAssetDatabaseId = -1;
    private String iAssetUuid;
    private String iProvider;//can be set externally at creation of this object
    private String appState;
    private String uuid;

    private Map<String, String> extraData = null;

    /**
     * Initialize an empty instance to populate values.
     */
    public VirtuosoEvent() {
        this(null, null, null, null);
    }

    /**
     * Initialize event object with common fields.
     * @param aName The name of the event.
     * @param aAssetId The Virtuoso asset id of the asset that this event is associated with.
     * @param aBearer The bearer that the event occurred on.
     */
    public VirtuosoEvent(String aName, String aAssetId, String aAssetUuid, String aBearer) {
        this(aName, aAssetId, aAssetUuid, aBearer, CommonUtil.getApplicationContext());
    }

    /**
     * Initialize event object with common fields.
     * Timestamp value will be set based on the current time in milliseconds.
     *
     * @param aName The name of the event.
     * @param aAssetId The Virtuoso asset id of the asset that this event is associated with.
     * @param aBearer The bearer that the event occurred on.
     * @param context The context used to retrieve the bearer
     */
    public VirtuosoEvent(String aName, String aAssetId, String aAssetUuid, String aBearer, Context context) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("VIRTUOSOEVENT", " create new event instance with name: " + aName + " asset: " + aAssetId + "::" + aAssetUuid + " bearer: " + aBearer);
        iId = null;
        iName = aName;
        iAssetid = aAssetId;
        iAssetUuid = aAssetUuid;
        uuid = UUID.randomUUID().toString();
        // With no authority configured, the device clock is used; otherwise the timestamp comes
        // from the SDK clock.
        iTimestamp = TextUtils.isEmpty(CommonUtil.getAuthority(context)) ?
                System.currentTimeMillis() : CommonUtil.getDIAssetHelper()
                .getClock().reloadIfNeeded().time();
        iBearer  = aBearer;
        appState = CommonUtil.getAppState();
        // The bearer is derived only when a context is present and none was given: "none" if
        // disconnected, else "cellular" or "wifi". Without a context, it stays null until
        // checkBearer.
        if(null != context && null == aBearer){
            iBearer = "none";
            if(CommonUtil.NetworkHelpers.isConnected(context))
                iBearer = (CommonUtil.NetworkHelpers.isCell(context))?"cellular":"wifi";
        }
        extraData = new HashMap<String, String>();
    }

    /**
     * Initialize object with full event details.
     * Used for creating event objects from events stored in database.
     *
     * @param id Event id for event
     * @param timestamp Timestamp of event
     * @param name Name of event
     * @param assetId Asset id for event
     * @param data String data for event
     * @param bearer Bearer for event
     * @param custom Flag for if it is custom event
     * @param provider The provider attached to the event
     * @param user_id String representation of the user id to use for the event
     */
    public VirtuosoEvent(String id, long timestamp, String name, String assetId,
                         String data, String bearer, boolean custom, String provider, String user_id, String assetUuid, String appState, String uuid) {
        // Stored events must already have an id; a null id throws before any field is set.
        if (id == null) {
            throw new IllegalArgumentException("Cannot create a previous event without an id");
        } else {
            iId = id;
            iTimestamp = timestamp;
            iName = name;
            iAssetid = assetId;
            iBearer = bearer;
            iCustom = custom;
            iData = data;
            hasNumericData = false;
            iProvider = provider;
            iUserId = user_id;
            iAssetUuid = assetUuid;
            this.appState = appState;
            this.uuid = uuid;
        }
        extraData = new HashMap<String, String>();
        // Restores extraData from the stored JSON so that stringData and toJson see the same
        // entries as before saving.
        updateExtraMap();
    }

    /**
     * Initialize object with full event details.
     * Used for creating event objects from events stored in database.
     *
     * @param id Event id for event
     * @param timestamp Timestamp of event
     * @param name Name of event
     * @param assetId Asset id for event
     * @param data Long data for event
     * @param bearer Bearer for event
     * @param custom Flag for if it is custom event
     * @param provider The identifier attached to the event
     */
    public VirtuosoEvent(String id, long timestamp, String name, String assetId,
                         long data, String bearer, boolean custom, String provider, String user_id, String assetUuId, String appState, String uuid) {
        if (id == null) {
            throw new IllegalArgumentException("Cannot create a previous event without an id");
        } else {
            iId = id;
            iTimestamp = timestamp;
            iName = name;
            iAssetid = assetId;
            iBearer = bearer;
            iCustom = custom;
            iNumericData = data;
            hasNumericData = true;
            iProvider = provider;
            iUserId = user_id;
            iAssetUuid = assetUuId;
            this.appState = appState;
            this.uuid = uuid;
        }
        // Numeric-data events do not parse stored string data, so extraData starts empty.
        extraData = new HashMap<String, String>();
    }

    public VirtuosoEvent(Parcel in) {
        readFromParcel(in);
    }

    private String getUserId() {
        // This placeholder is sent in toJson when no user id is set.
        String userId = "empty_event_user";
        if (iUserId != null) {
            userId = iUserId;
        }
        return userId;
    }

    /**
     * Rebuilds extraData from iData. A JSON object that has the SDATA key is taken as a flattened
     * map written by updateFromExtraMap, and every value is copied as a string. Any other JSON is
     * kept whole under EXTRA_DATA, and iData is rewritten into the flattened form.
     */
    private void updateExtraMap() {
        // parse json string and set as complex data
        if (!TextUtils.isEmpty(iData)) {
            try {
                JSONObject jsonObject = new JSONObject(iData);
                extraData.clear();
                if (jsonObject.has(SDATA)) {
                    Iterator<String> iter = jsonObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        extraData.put(key, jsonObject.getString(key));
                    }
                } else {
                    // For example, {"a":"1"} becomes extraData {EXTRA_DATA: "{\"a\":\"1\"}"}, and
                    // iData becomes
                    // {"virtuoso_internal_extra":"{\"a\":\"1\"}","virtuoso_sdata":""}.
                    extraData.put(EXTRA_DATA, iData);
                    updateFromExtraMap();
                }
            } catch (JSONException e) {
                CnCLogger.Log.w("Could not recover string map from json storage: " + e.getMessage());
            }
        }
    }

    /**
     * Serialises extraData into iData. This is the only form updateExtraMap reads back as a flat
     * map.
     */
    private void updateFromExtraMap() {
        JSONObject complexData = new JSONObject();
        for (String key : extraData.keySet()) {
            try {
                complexData.put(key, extraData.get(key));
            } catch (JSONException e) {
                CnCLogger.Log.e("JSONException with complex event data. key:" + key + " value:" + extraData.get(key), e);
            }
        }
        //put simple data heading so we know it needs to be pulled back if it is used
        if (!extraData.containsKey(SDATA)) {
            try {
                complexData.put(SDATA, "");
            } catch (JSONException e) {
                CnCLogger.Log.e("JSONException with adding placeholder sdata to event");
            }
        }
        iData = complexData.toString();
    }

    /**
     * Returns the plain-string entry written by setData(String), even if a map was set as well, so
     * stringData can return the bare value instead of the JSON wrapper.
     */
    private String checkSingleStringData(){
        //this handles a potential case where one of the data writing methods was used followed by the other
        //by returning a lone sdata entry as just that instead of returning as json
        String singleData = null;
        if(extraData != null){
            if(extraData.containsKey(SDATA))
                singleData = extraData.get(SDATA);
        }
        return singleData;
    }

    @Override
    public void checkBearer() {
        // Only fills in a missing bearer and never overwrites one that is already set.
        if (null != iBearer) {
            return;
        }

        iBearer = "none";
        Context context = CommonUtil.getApplicationContext();
        if (null != context && CommonUtil.NetworkHelpers.isConnected(context)) {
            iBearer = (CommonUtil.NetworkHelpers.isCell(context))?"cellular":"wifi";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Common initializer for creator.
     *
     * @param in    The Parcel containing the data.
     */
    protected void readFromParcel(Parcel in) {
        // Must read fields in exactly the order and types that writeToParcel writes them.
        // extraData and iAssetDatabaseId are not parcelled, so after unparcelling extraData is
        // rebuilt from iData and iAssetDatabaseId keeps -1.
        iId = readStringProperty(in);
        iTimestamp = in.readLong();
        iName = readStringProperty(in);
        iAssetid = readStringProperty(in);
        iData = readStringProperty(in);
        iBearer = readStringProperty(in);
        iNumericData = in.readLong();
        hasNumericData = in.readInt() != 0;
        iCustom = in.readInt() != 0;
        iProvider = readStringProperty(in);
        iUserId = readStringProperty(in);
        iAssetUuid = readStringProperty(in);
        this.appState = readStringProperty(in);
        this.uuid = readStringProperty(in);
        extraData = new HashMap<String, String>();
        updateExtraMap();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeStringProperty(out,iId);
        out.writeLong(iTimestamp);
        writeStringProperty(out,iName);
        writeStringProperty(out,iAssetid);
        writeStringProperty(out,iData);
        writeStringProperty(out,iBearer);
        out.writeLong(iNumericData);
        out.writeInt(hasNumericData ? 1: 0);
        out.writeInt(iCustom ? 1 : 0);
        writeStringProperty(out,iProvider);
        writeStringProperty(out,iUserId);
        writeStringProperty(out,iAssetUuid);
        writeStringProperty(out, this.appState);
        writeStringProperty(out, this.uuid);
    }

    /**
     * Parcel strings are written as the literal "null" when absent, so a real value of "null"
     * cannot survive a round trip and is read back as null.
     */
    public void writeStringProperty(Parcel out, String string) {
        String stringToSave = string;
        if (string == null) {
            stringToSave = "null";
        }
        out.writeString(stringToSave);
    }

    /**
     * Reverses writeStringProperty, so any stored "null" comes back as Java null, matched
     * case-insensitively ("NULL" and "Null" too). The read value is never null only because
     * writeStringProperty never writes null.
     */
    public String readStringProperty(Parcel in) {
        String valueString = in.readString();
        //this value cannot be a null, since we are reading with a specific type. If its a null then we have a string set as the indicator
        if (valueString.equalsIgnoreCase("null")) {
            valueString = null;
        }
        return valueString;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String eventid() {
        return iId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long timestamp() {
        return iTimestamp;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String name() {
        return iName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String assetId() {
        return iAssetid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String stringData() {
        // An empty or missing SDATA entry falls back to the full iData JSON.
        String stringToReturn = checkSingleStringData();
        if(!TextUtils.isEmpty(stringToReturn))
            return stringToReturn;
        return iData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String bearer() {
        return iBearer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long numericData() {
        return iNumericData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean custom() {
        return iCustom;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNumericData() {
        return hasNumericData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName(String aName) {
        iName = aName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAssetId(String aAssetId) {
        iAssetid = aAssetId;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public IEngVEvent setAssetId(int id) {
        // This sets the database id used by save for the asset lookup, not the string asset id.
        iAssetDatabaseId = id;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IEngVEvent setAssetUuId(String uuId){
        iAssetUuid = uuId;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setData(String aData) {
        // attempt to parse json string
        JSONObject complexData = null;
        // aData must not be null. Only text starting with "{" is tried as JSON, and invalid JSON
        // falls through to the plain-string path.
        if (aData.startsWith("{")) {
            try {
                complexData = new JSONObject(aData);
            } catch (JSONException e) {
                // do nothing drop through
            }
        }
        // Valid JSON replaces iData, and updateExtraMap then clears every earlier extraData entry.
        // A plain string only sets SDATA and keeps the other entries.
        if (null != complexData) {
            // if it contains valid json just write directly
            iData = aData;
            updateExtraMap();
        } else {// assume it's just a simple string value
            extraData.put(SDATA, aData);
            updateFromExtraMap();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setData(long aData) {
        iNumericData = aData;
        hasNumericData = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setData(Map<String,String> aData) {
        // A null or empty map leaves any earlier EXTRA_DATA untouched, but iData is still rebuilt.
        if (null != aData && aData.size() > 0) {
            JSONObject complexData = new JSONObject();
            for (String key : aData.keySet()) {
                try {
                    complexData.put(key, aData.get(key));
                } catch (JSONException e) {
                    CnCLogger.Log.e("EVENT_DATA", "JSONException with complex event data. key:" + key + " value:" + aData.get(key), e);
                }
            }
            // The map is stored nested, as one JSON string under EXTRA_DATA, and toJson emits it
            // as event_data.
            extraData.put(EXTRA_DATA, complexData.toString());
        }
        updateFromExtraMap();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFlatData(Map<String, String> aData){
        // aData must not be null. Its keys become top-level fields in toJson, and existing keys
        // are overwritten.
        extraData.putAll(aData);
        updateFromExtraMap();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCustom() {
        iCustom = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProvider(String provider) {
        this.iProvider = provider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String provider() {
        return iProvider;
    }


    /*
    * {@inheritDoc}
    */
    @Override
    public String assetUuid() {
        return iAssetUuid;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String appState() {
        return this.appState;
    }

    @Override
    public String eventUuid() {
        return uuid;
    }


    /**
     * Converts the event to a JSON representation.
     *
     * @return organized JSONObject representation of the event.
     */
    public JSONObject toJson() {
        JSONObject jsonEvent = new JSONObject();

        try {
            jsonEvent.put("event_name", iName);
            jsonEvent.put("event_custom", (iCustom ? true : false));
            jsonEvent.put("bearer", iBearer);
            jsonEvent.put("asset_id", iAssetid);
            jsonEvent.put("timestamp", iTimestamp);
            jsonEvent.put("user_id", getUserId());
            jsonEvent.put("uuid", uuid);
            if (!TextUtils.isEmpty(iProvider)) {
                jsonEvent.put("provider", iProvider);
            }
            if(!TextUtils.isEmpty(iAssetUuid)) {
                jsonEvent.put("asset_uuid", iAssetUuid);
            }
            jsonEvent.put("operating_system", "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
            jsonEvent.put("application_state", this.appState);
            jsonEvent.put("device_type", CommonUtil.getDeviceType());

            JSONObject data = new JSONObject();
            // Custom events always carry lData, which is 0 if no numeric value was ever set.
            if (hasNumericData || iCustom){
                data.put("lData", iNumericData);
            }
            // An EXTRA_DATA value that parses as JSON replaces the data object entirely, so the
            // lData added above is dropped. A non-JSON value is sent as sData instead.
            String virtuosoSdataEx = extraData.get(EXTRA_DATA);
            if (null != virtuosoSdataEx && virtuosoSdataEx.length() > 0) {
                if (virtuosoSdataEx.startsWith("{")) {
                    try {
                        data = new JSONObject(virtuosoSdataEx);
                    } catch (JSONException e) {
                        data = new JSONObject();
                        data.put("sData", virtuosoSdataEx);
                    }
                } else {
                    data.put("sData", virtuosoSdataEx);
                }
            }
            // The plain-string SDATA entry is applied last, so it overrides any sData taken from
            // EXTRA_DATA.
            String virtuosoSdata = extraData.get(SDATA);
            if (null != virtuosoSdata && virtuosoSdata.length() > 0) {
                data.put("sData", virtuosoSdata);
            }
            if(data.length() > 0) {
                jsonEvent.put("event_data", data);
            }

            // Flat keys are written after the standard fields, so a flat key with the same name as
            // a standard field (for example "bearer") replaces it in the output.
            if (extraData.size() > 0) {
                for (String key : extraData.keySet()) {
                    if (!SDATA.equals(key) && !EXTRA_DATA.equals(key)) {
                        jsonEvent.put(key, extraData.get(key));
                    }
                }
            }
        } catch (JSONException e) {
            // this should never happen
            e.printStackTrace();
        }
        return jsonEvent;
    }


    /**
     * Save the event to the database.
     * @param context Any valid context object.
     */
    @Override
    public boolean save(Context context) {
        return save(context, CommonUtil.getAuthority(context));
    }

    /**
     * Save the event to the database.
     *
     * @param context Any valid context object.
     * @param domain The domain the event is associated with; not used.
     */
    @Override
    public boolean save(Context context, String domain) {
        boolean retval = false;
        boolean checkOk = true;

        // record the first play time for the asset on playback start events
        if("playback_initiated".equalsIgnoreCase(iName) ||
                "play_start".equalsIgnoreCase(iName)){
            IAssetManager manager = CommonUtil.getDIAssetHelper().getAssetManager();
            IEngVAsset asset = null;
            if (iAssetDatabaseId > 0) {
                IIdentifier identifier = manager.get(iAssetDatabaseId);
                asset = identifier != null ? (IEngVAsset) identifier : null;
            } else if (iAssetUuid != null ) {
                IIdentifier identifier = manager.get(iAssetUuid);
                asset = identifier != null ? (IEngVAsset) identifier : null;
            }
            //rollback to use old method if exists
            if (asset == null) {
                List<?> assets = manager.getByAssetId(iAssetid);
                if (!assets.isEmpty()) {
                    asset = (IEngVAsset) assets.get(0);
                }
            }
            if(asset != null) {
                long now = CommonUtil.getDIAssetHelper().getClock().reloadIfNeeded().timeInSeconds();
                // First play time is in seconds and is set only once, and setting it reschedules
                // expiry. After that, a playback_initiated more than 20 seconds from the first
                // play time is not stored, while play_start still is.
                if(((IAsset) asset).getFirstPlayTime() <= 0){
                    asset.setFirstPlayTime(now);
                    manager.update(asset);
                    CommonUtil.getDIAssetHelper().getPlaylistManager().setPlaybackDate(asset.getAssetId(), now * 1000);
                    ExpiryWorker.scheduleNextExpiry(context);
                }else if(("playback_initiated".equalsIgnoreCase(iName)
                        && (Math.abs(now - ((IAsset) asset).getFirstPlayTime()) > 20L))){
                    checkOk = false;
                }
            }else{
                checkOk = false;
            }
        }
        // Returns true only when addEvent returns a non-null result.
        if(checkOk)
            retval = (CommonUtil.getDIAssetHelper().getEventInstance().addEvent(this)!=null);
        return retval;
    }

    /**
     * Returns a ContentValues with all information of the VirtuosoEvent.
     * The object is used to insert an event in database
     * @return ContentValues object
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("eventName", iName);
        values.put("assetId", iAssetid);
        // Null data, bearer and asset UUID are stored as empty strings, while user_id and appState
        // may be stored as null.
        values.put("stringData", TextUtils.isEmpty(iData) ? "" : iData);
        values.put("numericData", iNumericData);
        values.put("hasNumericData", hasNumericData ? 1 : 0);
        values.put("bearer", TextUtils.isEmpty(iBearer) ? "" : iBearer);
        values.put("custom", iCustom ? 1 : 0);
        // A timestamp of 0 or less is replaced with the current device time when the row is built.
        values.put("timeStamp", iTimestamp > 0 ? iTimestamp : System.currentTimeMillis());
        values.put("user_id", iUserId);
        values.put("assetUuid", TextUtils.isEmpty(iAssetUuid) ? "" : iAssetUuid);
        values.put("appState", this.appState);
        values.put("eventUuid", uuid);
        return values;
    }
}
