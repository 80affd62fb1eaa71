/*
 * Adapts a parsed HSS Manifest to IHssManifest: each query except manifestURL is forwarded to the
 * wrapped manifest, and the URL it was loaded from is kept beside it.
 */
package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.Protection;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;

import java.net.URL;
import java.util.List;

public final class HssManifest implements IHssManifest {

    public final Manifest mManifest;
    public final URL mManifestURL;

    public HssManifest(Manifest manifest, URL url) {
        mManifest = manifest;
        mManifestURL = url;
    }

    @Override
    public int majorVersion() { return mManifest.majorVersion(); }

    @Override
    public int minorVersion() { return mManifest.minorVersion(); }

    @Override
    public long duration() { return mManifest.duration(); }

    @Override
    public long timescale() { return mManifest.timescale(); }

    @Override
    public List<StreamIndex> streamIndices() {
        return mManifest.streamIndices();
    }

    @Override
    public List<Protection> protection() { return mManifest.protection(); }

    @Override
    public URL manifestURL() {
        return mManifestURL;
    }
}
