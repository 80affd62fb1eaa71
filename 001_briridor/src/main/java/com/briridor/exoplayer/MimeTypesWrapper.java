/*
 * Decides whether a MIME type counts as text. It uses ExoPlayer's MimeTypes test and also accepts
 * application/mp4, lowercasing the input first. The two-argument form can also record wildcard
 * patterns of supported types in a caller's list when the check fails.
 */
package com.briridor.exoplayer;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.Locale;

public class MimeTypesWrapper {

    public static boolean isText(String mimeType, @Nullable ArrayList<String> unsupportedMimeTypes) {
        boolean supported = isText(mimeType);
        if (!supported && unsupportedMimeTypes != null) {
            unsupportedMimeTypes.add(MimeTypes.BASE_TYPE_TEXT + "/*");
            if (MimeTypes.BASE_TYPE_APPLICATION.equals(getTopLevelType(mimeType))) {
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
        // Locale.US keeps lowercasing independent of the device locale, so "Application/MP4"
        // matches APPLICATION_MP4.
        mimeType = mimeType.toLowerCase(Locale.US);
        return MimeTypes.isText(mimeType) || MimeTypes.APPLICATION_MP4.equals(mimeType);
    }

    /** The part of a MIME type before '/', or null (2.19.1 keeps MimeTypes.getTopLevelType private). */
    @Nullable
    private static String getTopLevelType(@Nullable String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int indexOfSlash = mimeType.indexOf('/');
        return indexOfSlash == -1 ? null : mimeType.substring(0, indexOfSlash);
    }
}
