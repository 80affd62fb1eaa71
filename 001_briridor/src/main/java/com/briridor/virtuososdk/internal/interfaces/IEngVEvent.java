package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

import java.util.Map;

/**
 * Engine-side event builder. The int setAssetId and setAssetUuId return this for chaining, the
 * other setters return nothing, and save writes to the given events URI string.
 */
public interface IEngVEvent extends IVirtuosoEvent {
    void checkBearer();

    void setProvider(String aProvider);

    void setName(String aName);

    void setAssetId(String aAssetId);

    /**
     * Associate an internal id of an asset with the entry. If an Asset does not yet
     * support being uploaded this can be omitted.
     * @param aAssetId
     */
    IEngVEvent setAssetId(int aAssetId);

    IEngVEvent setAssetUuId(String aAssetId);

    void setData(String dataString);

    void setData(long aData);

    void setData(Map<String, String> dataMap);

    void setFlatData(Map<String, String> aMap);

    void setCustom();

    boolean save(Context aContext, String aEventsUriString);
}
