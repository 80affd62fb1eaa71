package com.briridor.virtuososdk.client;

import android.os.Parcelable;

import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;

/**
 * Identifies an item the SDK stores: its database id, its uuid and its kind.
 */
public interface IIdentifier extends Parcelable {

	/** Builds the concrete class from the kind int written first in the parcel. */
	Parcelable.Creator<IIdentifier> CREATOR = InterfaceFactory.FD_CREATOR;

	/** @return the database id */
	int getId();

	/** @return the unique identifier of the item */
	String getUuid();

	/** @return the kind of item (1 file, 4 segmented asset, 5 feed) */
	int getType();
}
