/*
 * Holds the attributes of one media rendition, read from a parser MediaInfo at construction, and
 * derives from them the manifest type and subfolder that continueProcessing passes on when the
 * rendition is parsed.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.text.TextUtils;

import com.briridor.virtuososdk.hlsm3u8.impl.MediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;

import java.net.URI;

public class HlsMediaInfo implements IHlsMediaInfo {

    private final URI uri;
    private final String type;
    private final String groupId;
    private final String name;
    private final String autoselect;
    private final String defaultValue;
    private final String language;
    private final String lineWithUriTag;

    public HlsMediaInfo(URI uri, MediaInfo mediaInfo) {
        this.uri = uri;
        type = mediaInfo.getType();
        groupId = mediaInfo.getGroupID();
        name = mediaInfo.getName();
        autoselect = mediaInfo.getAutoselect();
        defaultValue = mediaInfo.getDefault();
        language = mediaInfo.getLanguage();
        lineWithUriTag = mediaInfo.getLineWithUriTag();
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getGroupID() {
        return groupId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAutoselect() {
        return autoselect;
    }

    @Override
    public String getDefault() {
        return defaultValue;
    }

    @Override
    public String getLanguage() { return language; }
    @Override
    public int getManifestType() {
        // Matching ignores case; any other type, or a null one, falls back to 2.
        if ("subtitles".equalsIgnoreCase(type)) {
            return  4;
        } else if ("closed-captions".equalsIgnoreCase(type)) {
            return 5;
        } else if ("audio".equalsIgnoreCase(type)) {
            return  3;
        }
        return 2;
    }

    @Override
    public String getLineWithUriTag() { return lineWithUriTag; }

    @Override
    public String getSubFolder() {
        // Slashes and spaces are removed from the name, then each field follows its marker, an
        // empty field leaving just the marker. Example: name "English / US", group aud, language
        // en, autoselect YES, default NO gives EnglishUS-GIDaud-LANGen-AYES-DNO.
        String s = name.replace("/", "");
        s = s.replace(" ","");
        s += "-GID";
        s += TextUtils.isEmpty(groupId) ? "" : groupId;
        s += "-LANG";
        s += TextUtils.isEmpty(language) ? "" : language;
        s += "-A";
        s += TextUtils.isEmpty(autoselect) ? "" : autoselect;
        s += "-D";
        s += TextUtils.isEmpty(defaultValue) ? "" : defaultValue;
        return s;
    }
}
