/*
 * The base for fluent builders that collect asset settings in these protected fields and produce
 * params in build(). The FILE, HLS and HSS subclasses each fill their own subset of the fields and
 * hand it to a matching AssetParams subclass constructor.
 */
package com.briridor.virtuososdk.client.builders;

import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;

import java.net.URL;

public abstract class AssetBuilder<T> {

    // ----------------------------------------------------------------------------------
    //  Instance Variables
    // ----------------------------------------------------------------------------------

    protected String aId;
    protected String md;
    protected String plName;
    protected String plNextId;
    protected String feedUuid = null;
    protected URL url;
    protected ISegmentedAssetFromParserObserver aO;
    protected IQueue.IQueuedAssetPermissionObserver pO;

    protected boolean add;
    protected boolean auto = false;
    protected int br = 1;
    protected int as = 0;
    protected boolean fp = false;
    // ----------------------------------------------------------------------------------
    //  Declarations
    // ----------------------------------------------------------------------------------

    public enum AssetParamsType {
        /**
         * Order matters: AssetParams parcels the ordinal and reads it back by index into values(),
         * so reordering or inserting constants changes what already written parcels decode to.
         */
        FILE,
        HLS,
        HSS,
        MPDASH

    }

    // ----------------------------------------------------------------------------------
    //  Public API
    // ----------------------------------------------------------------------------------

    public abstract T build();
}
