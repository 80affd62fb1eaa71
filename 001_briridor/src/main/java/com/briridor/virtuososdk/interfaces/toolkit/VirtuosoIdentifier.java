package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVIdentifier;

import java.util.UUID;

/**
 * Base of the stored items: database id, uuid, kind (1 file, 4 segmented asset, 5 feed), content
 * subtype and the authority of the provider that stores them. The parcel starts with the kind,
 * which InterfaceFactory.FD_CREATOR peeks to choose the class.
 */
public class VirtuosoIdentifier implements IEngVIdentifier {

	public static final Parcelable.Creator<IIdentifier> CREATOR = InterfaceFactory.FD_CREATOR;

	protected int iId;
	protected String iUuid;
	protected int iType;
	protected int iContentType;
	protected String clientAuthority;

	VirtuosoIdentifier() {
		iId = -1;
		iUuid = UUID.randomUUID().toString();
	}

	VirtuosoIdentifier(int aType) {
		this();
		iType = aType;
	}

	VirtuosoIdentifier(int aType, int aContentType) {
		this(aType);
		iContentType = aContentType;
	}

	VirtuosoIdentifier(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int getId() {
		return iId;
	}

	@Override
	public void setId(int aId) {
		iId = aId;
	}

	@Override
	public String getUuid() {
		return iUuid;
	}

	@Override
	public void setUuid(String aUuid) {
		iUuid = aUuid;
	}

	@Override
	public int getType() {
		return iType;
	}

	public void setType(int aType) {
		iType = aType;
	}

	@Override
	public String clientProviderAuth() {
		return clientAuthority;
	}

	@Override
	public void setClientProviderAuth(String aAuthority) {
		clientAuthority = aAuthority;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them; subclasses read theirs after.
	 */
	protected void readFromParcel(Parcel in) {
		iType = in.readInt();
		iId = in.readInt();
		iUuid = readStringProperty(in);
		iContentType = in.readInt();
		clientAuthority = readStringProperty(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(iType);
		out.writeInt(iId);
		writeStringProperty(out, iUuid);
		out.writeInt(iContentType);
		writeStringProperty(out, clientAuthority);
	}

	/** Reads a string that may be null. */
	protected String readStringProperty(Parcel in) {
		return in.readInt() == 0 ? null : in.readString();
	}

	/** Writes a string that may be null. */
	protected void writeStringProperty(Parcel out, String value) {
		if (value == null) {
			out.writeInt(0);
		} else {
			out.writeInt(1);
			out.writeString(value);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
