package com.briridor.virtuososdk.internal.interfaces;

import android.os.Parcelable;

/**
 * The download engine's status as it is handed between the engine and its users.
 */
public interface IVirtuosoDownloadEngineStatus extends Parcelable {
    int status();
}
