/*
 * Client-facing event value that copies fields from an internal event and can travel through an
 * Android Parcel. The internal-event constructor copies data straight across and translates a
 * fixed set of internal names into dotted constant names. The parcel constructor and CREATOR
 * rebuild an instance by reading fields in the same order writeToParcel wrote them. Strings go
 * through writeStringProperty and readStringProperty, which replace null with the text null on the
 * way out and turn it back on the way in, since readStringProperty calls equalsIgnoreCase on what
 * it reads.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;

/**
 * Default implementation of IEvent.
 * 
 */
public class Event implements IEvent
{
    private long iTimestamp;
    private String iName;
    private String iAssetid;
    private String iData;
    private String iBearer;
    private long iNumericData;
    private boolean iHasNumericData;
    /**
     * Defaults to false, but both constructors overwrite it.
     */
    private boolean iCustom=false;
    private String iProvider;
    private String assetUUID;
    private String appState;
    private String uuid;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private String userId;
    
    /**
     * Creates a new instance from an internal IVirtuosoEvent, mapping its
     * name to the client event name.
     * 
     * @param event
     * 			The internal event.
     */
    public Event(IVirtuosoEvent event) {
    	this.iTimestamp = event.timestamp();
    	this.iAssetid = event.assetId();
    	this.iData = event.stringData();
    	this.iBearer = event.bearer();
    	this.iNumericData = event.numericData();
    	this.iHasNumericData = event.hasNumericData();
    	this.iCustom = event.custom();
    	this.iProvider = event.provider();
    	this.assetUUID = event.assetUuid();
    	this.appState = event.appState();
    	this.uuid = event.eventUuid();
    	// Only the sixteen names below are recognised; any other internal name leaves iName null,
    	// which parcels as the text null and reads back as null. For example, play_start becomes
    	// .EVENT_PLAY_START, and max_error_reset becomes .EVENT_MAX_ERRORS_RESET with an added S.
    	if (event.name().equals("app_launch") ) {
    		iName = ".EVENT_APP_LAUNCH";
    	}
    	else if (event.name().equals("asset_expire") ) {
    		iName = ".EVENT_ASSET_EXPIRE";
    	}
    	else if (event.name().equals("download_complete") ) {
    		iName = ".EVENT_DOWNLOAD_COMPLETE";
    	}
    	else if (event.name().equals("download_start") ) {
    		iName = ".EVENT_DOWNLOAD_START";
    	}
    	else if (event.name().equals("download_error") ) {
    		iName = ".EVENT_DOWNLOAD_ERROR";
    	}
    	else if (event.name().equals("max_error_reset") ) {
    		iName = ".EVENT_MAX_ERRORS_RESET";
    	}
    	else if (event.name().equals("play_start") ) {
    		iName = ".EVENT_PLAY_START";
    	}
    	else if (event.name().equals("play_stop") ) {
    		iName = ".EVENT_PLAY_STOP";
    	}
    	else if (event.name().equals("queue_for_download") ) {
    		iName = ".EVENT_QUEUE_FOR_DOWNLOAD";
    	}
    	else if (event.name().equals("asset_delete") ) {
    		iName = ".EVENT_ASSET_DELETED";
    	}
    	else if (event.name().equals("reset") ) {
    		iName = ".EVENT_RESET";
    	}
    	else if (event.name().equals("subscribe") ) {
    		iName = ".EVENT_SUBSCRIBE";
    	}
    	else if (event.name().equals("unsubscribe") ) {
    		iName = ".EVENT_UNSUBSCRIBE";
    	}
    	else if (event.name().equals("asset_removed_from_queue") ) {
    		iName = ".EVENT_ASSET_REMOVED_FROM_QUEUE";
    	}
    	else if (event.name().equals("playback_initiated") ) {
    		iName = ".EVENT_PLAYBACK_INITIATED";
    	}
    	else if (event.name().equals("download_limit_reached") ) {
    		iName = ".EVENT_DOWNLOAD_LIMIT_REACHED";
    	}
    			
    }
    
    /**
     * @see com.briridor.virtuososdk.client.IEvent#timestamp()
     */
    @Override
    public long timestamp()
    {
        return iTimestamp;
    }

    /**
     * @see com.briridor.virtuososdk.client.IEvent#name()
     */
    @Override
    public String name() 
    {
        return iName;
    }

    /**
     * @see com.briridor.virtuososdk.client.IEvent#assetId()
     */
    @Override
    public String assetId()
    {
        return iAssetid;
    }

    /**
     * @see com.briridor.virtuososdk.client.IEvent#stringData()
     */
    @Override
    public String stringData()
    {
        return iData;
    }

    /**
     * @see com.briridor.virtuososdk.client.IEvent#bearer()
     */
    @Override
    public String bearer()
    {
        return iBearer;
    }
    
    /**
     * @return the provider the event was recorded with
     */
    public String provider() {
    	return iProvider;
    }

    /**
     * @see com.briridor.virtuososdk.client.IEvent#numericData()
     */
    @Override
    public long numericData()
    {
        return iNumericData;
    }
    
    /**
     * @see com.briridor.virtuososdk.client.IEvent#custom()
     */
    @Override
    public boolean custom() {
    	return iCustom;
    }

    /**
     * @see com.briridor.virtuososdk.client.IEvent#hasNumericData()
     */
    @Override
    public boolean hasNumericData()
    {
        return iHasNumericData;
    }
    
    @Override
    public String uuid() {
    	return (uuid);
    }
    
    @Override
    public String assetUuid() {
    	return (assetUUID);
    }
    
    @Override
    public String appState() {
    	return appState;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order must match readFromParcel exactly.
        dest.writeLong(iTimestamp);
        writeStringProperty(dest, iName);
        writeStringProperty(dest, iAssetid);
        writeStringProperty(dest, iData);
        writeStringProperty(dest, iBearer);
        dest.writeLong(iNumericData);
        // Booleans are stored as ints, 1 for true and 0 for false; readFromParcel treats any
        // non-zero int as true.
        dest.writeInt(iHasNumericData ? 1 : 0);
        dest.writeInt(iCustom ? 1 : 0);
        writeStringProperty(dest, iProvider);
        // uuid is written before assetUUID, the reverse of their declaration order; readFromParcel
        // mirrors this.
        writeStringProperty(dest, uuid);
        writeStringProperty(dest, assetUUID);
        writeStringProperty(dest, appState);
    }
    
    /**
     * Turns a null into the four-letter text null before writing, so the stream never holds a null
     * string; a non-null value is written unchanged.
     */
    public void writeStringProperty(Parcel out, String s) {
        if (null == s) {
            s= "null";
        }
        out.writeString(s);
    }
    
    public String readStringProperty(Parcel in) {
        String s = in.readString();
        // The comparison ignores case, so any stored string equal to null in any case, including
        // an actual value of NULL, comes back as a Java null. In return, a null field survives
        // parcelling as null.
        if (s.equalsIgnoreCase("null")) {
            s = null;
        }
        return s;
    }

    /**
     * Constructs a new instance from a Parcel.
     * 
     * @param in New instance parcel
     */
    public Event(Parcel in)
    {
        // Every field, iCustom included, is taken from the parcel, so the parcel must have been
        // written by writeToParcel.
        readFromParcel(in);
    }
    
    /**
     * Populates this instance from a Parcel.
     * 
     * @param in New instance parcel
     */
    protected void readFromParcel(Parcel in)
    {
        // Reads in the same sequence writeToParcel uses: long, four strings, long, two ints, four
        // strings. A change to one method needs the same change in the other, or later fields pick
        // up the wrong values.
        iTimestamp = in.readLong();
        iName = readStringProperty(in);
        iAssetid = readStringProperty(in);
        iData = readStringProperty(in);
        iBearer = readStringProperty(in);
        iNumericData = in.readLong();
        iHasNumericData = (in.readInt() != 0);
        iCustom = (in.readInt() != 0);
        iProvider = readStringProperty(in);
        uuid = readStringProperty(in);
        assetUUID = readStringProperty(in);
        appState = readStringProperty(in);
    }


    /**
     * Required by Parcelable so Android can rebuild events and arrays of them from parcels;
     * newArray only allocates, leaving every slot null.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>()
    {
        @Override
        public Event createFromParcel(Parcel in)
        {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int aSize)
        {
            return new Event[aSize];
        }
    };
}
