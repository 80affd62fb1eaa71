/*
 * Holds one variant entry's attributes, read once from a parser PlaylistInfo at construction;
 * onPlaylistParseComplete compares its bandwidth, codecs and audio and subtitle group names when
 * choosing variants and renditions.
 */
package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.hlsm3u8.impl.PlaylistInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;

import java.net.URI;

public final class HlsPlaylistInfo implements IHlsPlaylistInfo {

    private final URI uri;
    private final int bandWidth;
    private final int programId;
    private final String codecs;
    private final String line;
    private final String audioGroup;
    private final String subtitleGroup;
    private final String resolution;

    public HlsPlaylistInfo(URI uri, PlaylistInfo playlistInfo) {
        this.uri = uri;
        bandWidth = playlistInfo.getBandWitdh();
        programId = playlistInfo.getProgramId();
        codecs = playlistInfo.getCodecs();
        line = playlistInfo.getLine();
        audioGroup = playlistInfo.getAudio();
        subtitleGroup = playlistInfo.getSubtitles();
        resolution = playlistInfo.getResolution();
    }


    @Override
    public int getProgramId() { return programId; }

    @Override
    public int getBandWidth() { return bandWidth; }

    @Override
    public String getCodecs() { return codecs; }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    public String getLine() {
        return line;
    }

    @Override
    public String getSubtitleGroup() {
        return subtitleGroup;
    }

    @Override
    public String getAudioGroup() {
        return audioGroup;
    }

    @Override
    public String getResolution() {
        return resolution;
    }
}
