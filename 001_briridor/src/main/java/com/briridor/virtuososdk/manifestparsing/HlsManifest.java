/*
 * Immutable holder pairing a parsed HLS playlist with the URL, manifest type, subfolder and info
 * object it was parsed with, answering IHlsManifest queries from those values.
 */
package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class HlsManifest implements IHlsManifest {


    public final Playlist mPl;
    public final URL mManifest;
    public final String mSubfolder;
    public final int mManifestType;
    public final Object mInfoObject;


    public HlsManifest(Playlist playList, URL manifest, int type, String subfolder, Object infoObject) {
        mPl = playList;
        mManifest = manifest;
        mSubfolder = subfolder;
        mManifestType = type;
        mInfoObject = infoObject;
    }

    // region IHlsManifest Interface
    public List<Element> elements() {
        // A null playlist yields a new empty list here, an empty string from rawManifest and 0
        // from targetDuration.
        return mPl == null ? new ArrayList<Element>() : mPl.getElements();
    }

    public String rawManifest() {
        return mPl == null ? "" : mPl.getRawManifest();
    }

    public int sequenceNumber() {
        // This method, isEndSet, getVersion and getType read the playlist without a null check, so
        // they require a playlist to be present.
        return mPl.getMediaSequenceNumber();
    }

    public int targetDuration() { return mPl == null ? 0 : mPl.getTargetDuration(); }

    public boolean isEndSet() {
        return mPl.isEndSet();
    }

    public URL manifestURL() { return mManifest; }

    @Override
    public String getVersion() {
        return mPl.getVersion();
    }

    @Override
    public String getType() {
        return mPl.getType();
    }

    @Override
    public int getManifestType() {
        return mManifestType;
    }

    @Override
    public String getSubfolder() {
        return mSubfolder;
    }

    @Override
    public Object getInfoObject() {
        return mInfoObject;
    }

    // endregion

}
