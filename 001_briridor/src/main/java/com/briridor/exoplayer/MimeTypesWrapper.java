package com.briridor.exoplayer;

import androidx.annotation.Nullable;

import com.briridor.exoplayer.com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.Locale;

public class MimeTypesWrapper {

    public static boolean isText(String mimeType, @Nullable ArrayList<String> unsupportedMimeTypes) {
        boolean supported = isText(mimeType);
        // Records wildcard patterns for a rejected type. Application types also add the TTML and
        // MP4 patterns.
        if (!supported && unsupportedMimeTypes != null) {
            unsupportedMimeTypes.add(MimeTypes.BASE_TYPE_TEXT + "/*");
            if (MimeTypes.BASE_TYPE_APPLICATION.equals(MimeTypes.getTopLevelType(mimeType))) {
                unsupportedMimeTypes.add("application/ttml*");
                unsupportedMimeTypes.add(MimeTypes.APPLICATION_MP4 + "*");
            }
        }
        return supported;
    }

    public static boolean isText(@Nullable String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // A fixed locale keeps lowercasing the same on every device. Application/mp4 counts as
        // text here.
        mimeType = mimeType.toLowerCase(Locale.US);
        return MimeTypes.isText(mimeType) || MimeTypes.APPLICATION_MP4.equals(mimeType);
    }
}
