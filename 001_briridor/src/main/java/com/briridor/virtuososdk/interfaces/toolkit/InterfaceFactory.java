package com.briridor.virtuososdk.interfaces.toolkit;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;

/**
 * Factory for converting Virtuoso Interfaces from inputs
 *
 */
@SuppressWarnings("unused")
public class InterfaceFactory {
	
	/**
	 * Reads a leading int kind to choose which concrete IIdentifier class builds the object from
	 * the parcel.
	 */
	public static final Parcelable.Creator<IIdentifier> FD_CREATOR = new Parcelable.Creator<IIdentifier>(){
		@Override
		public IIdentifier createFromParcel(Parcel source) {
			//we need to peek what the file kind type is. Get the current data position (so we can rollback later to original point)
			int pos = source.dataPosition();  
			
			// Peek only: the position is restored right after, so each constructor below reads the
			// kind int again itself.
			int kind = source.readInt();
			
			//set position back to start of data as we are going to read full IIdentifier
			source.setDataPosition(pos);
			
			IIdentifier theObject;
			// Kinds 1, 4 and 5 have dedicated classes. Any other value, including unknown ones,
			// falls back to a plain VirtuosoIdentifier rather than failing.
			switch (kind) {
				
				case 1:
					theObject = new VirtuosoFile(source);
					break;
			
				case 4:
					theObject = new VirtuosoSegmentedFile(source);
					break;
					
				case 5:
					theObject = new VirtuosoFeed(source);
					break;
			
				default:
					theObject = new VirtuosoIdentifier(source);
					break;
			}
			return theObject;			
		}
		
		@Override
		public IIdentifier[] newArray(int size) {
			return new IIdentifier[size];
		}
	};

	/**
	 * Protected so the class can be subclassed but not instantiated directly; all members are
	 * static.
	 */
	protected InterfaceFactory() {
	}  
      
   /**
    * Create a IFile.
    * <p>
    * This method creates a new IFile and assigns the customizable elements an asset url, 
    * asset id, expected file size, mime type, and metadata for the file.
    * @param aAssetUrl  the url of the file
    * @param aAssetId   an optional identifier for the file asset
    * @param aExpectedSize   the expected size of the file
    * @param aMimeType  the file type
    * @param aMetaData  metadata for the file
    * @return  new file object that implements the IFile interface
    * @see com.briridor.virtuososdk.client.IFile
    */
	public static IFile virtuosoFile(String aAssetUrl, String aAssetId, double aExpectedSize,String aMimeType, String aMetaData) {
		return new VirtuosoFile(aAssetUrl,aAssetId, aExpectedSize,aMimeType,aMetaData);
	}

	/**
	 * Builds from the cursor's current row; the caller positions and closes the cursor.
	 */
	public static IIdentifier virtuosoFile(Cursor c) {
		return new VirtuosoFile(c);
	}
	public static IIdentifier virtuosoSegmented(Cursor c) {
		return new VirtuosoSegmentedFile(c);
	}

	/**
	 * Returns an empty VirtuosoIdentifier; visible only within the package and to subclasses.
	 */
	protected static IIdentifier identifier() {
		return new VirtuosoIdentifier();
	}

   /**
    * Create a IEngVEvent event object
    * <p>
    * This method creates a new IEngVEvent and assigns data for an asset, asset id,
    * event name, and  bearer.
    * @param aName The event name
    * @param aAssetId  The asset id for an asset to be associated with the event
    * @param aBearer  The bearer for an asset to be associated with the event
    * @param aAssetUuid  The uuid for an asset to be associated with the event
    * @return  new IEngVEvent object with the values assigned.
    * @see com.briridor.virtuososdk.internal.interfaces.IEngVEvent
    */
	public static IEngVEvent virtuosoEvent(String aName, String aAssetId, String aAssetUuid, String aBearer) {
		return new VirtuosoEvent(aName,aAssetId, aAssetUuid, aBearer);
	}

   /**
    * Create a IEngVEvent event object
    * <p>
    * This method creates a new IEngVEvent and assigns data for an asset, asset id,
    * event name, and  bearer.
    * @param aName The event name
    * @param aAssetId  The asset id for an asset to be associated with the event
    * @param aBearer  The bearer for an asset to be associated with the event
    * @return  new IEngVEvent object with the values assigned.
    * @see com.briridor.virtuososdk.internal.interfaces.IEngVEvent
    */
	public static IEngVEvent virtuosoEvent(String aName, String aAssetId, String aBearer) {
		// Same as the four-argument form with a null asset uuid.
		return new VirtuosoEvent(aName,aAssetId, null, aBearer);
	}

   /**
    * Create a IEngVEvent event object
    * <p>
    * This method creates a new IEngVEvent and assigns data for the event name.
    * @param aName The event name
    * @return  new IEngVEvent object with the values assigned.
    * @see com.briridor.virtuososdk.internal.interfaces.IEngVEvent
    */
	public static IEngVEvent virtuosoEvent(String aName) {
		// Asset id, uuid and bearer are all null.
		return new VirtuosoEvent(aName, null, null, null);
	}

	/**
	 * Rebuilds a full event, for example from stored fields. This overload carries String data;
	 * the next one carries long data.
	 */
	protected static IVirtuosoEvent virtuosoEventProt(String iId, long mCreationTime, String iName, String iAssetId, String iStringData, String iBearer,
													  boolean isCustom, String providerThrown, String userId, String assetUuidRefThrown, String applicationStatePostedThrown, String eventUUID) {
		return new VirtuosoEvent(iId,mCreationTime, iName,iAssetId,iStringData, iBearer, isCustom, providerThrown, userId,assetUuidRefThrown, applicationStatePostedThrown, eventUUID);
	}

	protected static IVirtuosoEvent virtuosoEventProt(String iId, long mCreationTime, String iName, String iAssetId, long iData, String iBearer,
													  boolean isCustom, String providerThrown, String userId, String assetUuidRefThrown, String applicationStatePostedThrown, String eventUUID) {
		return new VirtuosoEvent(iId,mCreationTime, iName,iAssetId,iData, iBearer, isCustom, providerThrown, userId, assetUuidRefThrown, applicationStatePostedThrown, eventUUID);
	}


}
