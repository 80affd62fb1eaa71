package com.briridor.virtuososdk.client;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds permitted mime types per manifest and per segment, both as a map keyed by enum names and
 * as the JSON form that toString() returns. With no valid configuration, every validity check
 * fails.
 */
public class MimeTypeSettings {

    public enum ManifestType {
        HLS,
        HSS,
        DASH,
        ALL		// An "ALL" entry will be considered a match for any other manifest type specifying the same segment type
    }

    public enum SegmentType {
        VIDEO,
        AUDIO,
        /**
         * SUBTITLES and CC are still read from JSON and merged into TEXT lookups. segmentTypeFor
         * never yields them, so isValidMimeTypeForSegment never checks their lists.
         */
        @Deprecated
        SUBTITLES,
        @Deprecated
        CC,
        INIT,
        LICENSE,
        IFRAME,
        ANCILLARY,
        TEXT
    }

    // JSON form of the settings. It is parsed from the string passed in, or rebuilt from the
    // segment type map whenever mime types are set, and is what toString() returns.
    private JSONObject jsonObject;

    private String json;
    private HashMap<String, HashMap<String, List<String>>> mimeTypesByManifest;

    /**
     * A null or unparsable string leaves the map null. In that case toString() returns "" and
     * isValidMimeTypeForSegment returns false until a setter creates the map.
     */
    public MimeTypeSettings(String aJson) {
        json = aJson;
        if (aJson != null) {
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                json = null;
                jsonObject = null;
                mimeTypesByManifest = null;
                Log.w( "MimeSettings", "Invalid json when creating mime settings. Default validation in use");
            }
        }
        if (jsonObject != null) {
            loadMimeTypes();
        }
    }

    /**
     * Rebuilt in full from the map, in a fixed order. Only the four ManifestType names are
     * written, and a manifest with no rules is left out.
     */
    private void rebuildJson() {
        jsonObject = new JSONObject();
        if (mimeTypesByManifest.containsKey(ManifestType.HLS.name())) {
            try {
                jsonObject.put(ManifestType.HLS.name(), toJsonObject(mimeTypesByManifest.get(ManifestType.HLS.name())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mimeTypesByManifest.containsKey(ManifestType.HSS.name())) {
            try {
                jsonObject.put(ManifestType.HSS.name(), toJsonObject(mimeTypesByManifest.get(ManifestType.HSS.name())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mimeTypesByManifest.containsKey(ManifestType.DASH.name())) {
            try {
                jsonObject.put(ManifestType.DASH.name(), toJsonObject(mimeTypesByManifest.get(ManifestType.DASH.name())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mimeTypesByManifest.containsKey(ManifestType.ALL.name())) {
            try {
                jsonObject.put(ManifestType.ALL.name(), toJsonObject(mimeTypesByManifest.get(ManifestType.ALL.name())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each segment-type name becomes a JSON array of its mime strings, e.g.
     * {"VIDEO":["video/mp4"]}.
     */
    private JSONObject toJsonObject(Map<String, List<String>> map) throws JSONException {
        JSONObject re = new JSONObject();
        for (String type : map.keySet()) {
            JSONArray mimeTypes = new JSONArray();
            List<String> segmentTypes = map.get(type);
            for (String mime : segmentTypes) {
                mimeTypes.put(mime);
            }
            re.put(type, mimeTypes);
        }
        return re;
    }

    /**
     * Keys other than the four ManifestType names are ignored, and so are values that are not JSON
     * objects. A manifest whose object has no usable arrays is still stored, as an empty map.
     */
    private void loadMimeTypes() {
        mimeTypesByManifest = new HashMap<>();
        JSONObject map = jsonObject.optJSONObject( ManifestType.HLS.name() );
        if (map != null) {
            mimeTypesByManifest.put(ManifestType.HLS.name(), parseSegmentMap(map));
        }

        map = jsonObject.optJSONObject( ManifestType.HSS.name() );
        if (map != null) {
            mimeTypesByManifest.put(ManifestType.HSS.name(), parseSegmentMap(map));
        }

        map = jsonObject.optJSONObject( ManifestType.DASH.name() );
        if (map != null) {
            mimeTypesByManifest.put(ManifestType.DASH.name(), parseSegmentMap(map));
        }

        map = jsonObject.optJSONObject( ManifestType.ALL.name() );
        if (map != null) {
            mimeTypesByManifest.put(ManifestType.ALL.name(), parseSegmentMap(map));
        }
    }

    /**
     * Only keys that match a SegmentType name are read. Missing keys, non-array values and empty
     * arrays are skipped, so they form no rule.
     */
    private static HashMap<String, List<String>> parseSegmentMap(JSONObject segmentMap) {
        HashMap<String, List<String>> map = new HashMap<>();
        for (SegmentType type : SegmentType.values()) {
            JSONArray array = segmentMap.optJSONArray(type.name());
            if (array == null) {
                continue;
            }
            if (array.length() > 0) {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add( array.optString( i, "" ));
                }
                map.put( type.name(), list );
            }
        }
        return map;
    }

    /**
     * Only the candidate is lowercased; permitted entries are compared as stored. A candidate also
     * matches if it is a substring of an entry, e.g. "mp4" matches "video/mp4". A null candidate
     * throws NullPointerException.
     */
    private static boolean matchesMimeType(List<String> permittedMimeTypes, String mimeType ) {
        boolean matches = false;
        for (String t : permittedMimeTypes) {
            if (mimeType.toLowerCase( Locale.US ).equals( t ) || t.contains( mimeType.toLowerCase( Locale.US ))) {
                matches = true;
                break;
            }
        }
        return matches;
    }

    /**
     * Codes without a case give null, and the caller then checks only the ALL map.
     */
    private static ManifestType manifestTypeFor(int segmentedFileType) {
        ManifestType manifestType = null;
        switch (segmentedFileType) {
            case 8:
                manifestType = ManifestType.DASH;
                break;
            case 6:
                manifestType = ManifestType.HLS;
                break;
            case 7:
                manifestType = ManifestType.HSS;
                break;
            case 4:
                manifestType = ManifestType.ALL;
                break;
        }
        return manifestType;
    }

    /**
     * Two codes map to TEXT. Any other unlisted code gives null, and the segment is then treated
     * as invalid.
     */
    private static SegmentType segmentTypeFor(int segType) {
        SegmentType segmentType;
        switch (segType) {
            case 3:
                segmentType = SegmentType.AUDIO;
                break;
            case 2:
                segmentType = SegmentType.VIDEO;
                break;
            case 8:
                segmentType = SegmentType.IFRAME;
                break;
            case 9:
                segmentType = SegmentType.ANCILLARY;
                break;
            case 6:
                segmentType = SegmentType.INIT;
                break;
            case 7:
                segmentType = SegmentType.LICENSE;
                break;
            case 4:
                segmentType = SegmentType.TEXT;
                break;
            case 5:
                segmentType = SegmentType.TEXT;
                break;
            default:
                segmentType = null;
        }
        return segmentType;
    }

    @Override
    public String toString() {
        // Returns an empty string when no valid configuration was ever loaded or set.
        return jsonObject != null ? jsonObject.toString() : "";
    }

    /**
     * Helper API for setting a list of mime types for a given segment type and manifest type. This is functionally identical
     * to calling {@link #setMimeTypesForFileAndSegment(ManifestType, SegmentType, List)} but simplifies setting mime types
     */
    public void setMimeTypesForFileAndSegment(ManifestType manifestType, SegmentType segmentType, String mimeTypes[]) {
        // An empty array becomes null, so it removes the rule. Arrays.asList returns a fixed-size
        // view backed by the caller's array.
        List<String> types = null;
        if (mimeTypes != null && mimeTypes.length > 0) {
            types = Arrays.asList( mimeTypes );
        }
        setMimeTypesForFileAndSegment( manifestType, segmentType, types );
    }

    /**
     * API to set valid mimetypes asset type and segment type. This allows an app to specify which mimetypes are considered
     * valid for a given asset type (as defined by the manifest used to serve that asset) and segment type.
     *
     * @param manifestType The type of playlist used to deliver this asset
     * @param segmentType  The type of segment.
     * @param mimeTypes    A list of mimetypes applicable to the given manifest/segmentType combination. A value of null (or an empty array)
     *                     removes any rule for the combination.
     */
    public void setMimeTypesForFileAndSegment(ManifestType manifestType, SegmentType segmentType, List<String> mimeTypes) {
        // Null enums are ignored without any signal to the caller.
        if (manifestType == null || segmentType == null) {
            return;
        }
        if (mimeTypesByManifest == null) {
            mimeTypesByManifest = new HashMap<>();
        }
        HashMap<String, List<String>> segmentMap;
        if (mimeTypesByManifest.containsKey(manifestType.name())) {
            segmentMap = mimeTypesByManifest.get( manifestType.name() );
        } else {
            segmentMap = new HashMap<>();
        }
        if (mimeTypes == null || mimeTypes.size() == 0) {
            segmentMap.remove(segmentType.name());
        } else {
            // The list is stored by reference, not copied.
            segmentMap.put( segmentType.name(), mimeTypes );
        }
        // A manifest left with no rules is dropped so that rebuildJson omits it.
        if (segmentMap.size() == 0) {
            mimeTypesByManifest.remove(manifestType.name());
        } else {
            mimeTypesByManifest.put( manifestType.name(), segmentMap );
        }
        // Keeps toString() in step with the map after every change.
        rebuildJson();
    }


    /**
     * Gets the mime types for a given manifest/segment type combination.
     *
     * @param manifest    The type of playlist used to deliver this asset
     * @param segmentType The type of segment in question
     * @return An array populated with the validity rules if present or null if no rule exists
     */
    public List<String> getMimeTypesForFileAndSegment(ManifestType manifest, SegmentType segmentType) {
        List<String> array = null;
        if (mimeTypesByManifest == null) {
            return null;
        }
        Map<String, List<String>> segmentMap = mimeTypesByManifest.get( manifest.name() );
        if (segmentMap != null) {
            array = segmentMap.get( segmentType.name() );
            // TEXT lookups also pick up any deprecated CC and SUBTITLES lists, CC first. The
            // result is null only if none of the three exist.
            if (segmentType == SegmentType.TEXT) {
                if (segmentMap.containsKey( SegmentType.CC.name() )) {
                    array = array == null ? new ArrayList<String>() : new ArrayList<String>( array );
                    array.addAll( segmentMap.get( SegmentType.CC.name() ) );
                }
                if (segmentMap.containsKey( SegmentType.SUBTITLES.name() )) {
                    array = array == null ? new ArrayList<String>() : new ArrayList<String>( array );
                    array.addAll( segmentMap.get( SegmentType.SUBTITLES.name() ) );
                }
            }
        }
        return array;
    }


    /**
     * Returns true if the mimetype is valid for the given segment type and manifest type otherwise false. If no rule is present
     * for the given input parameters false is returned.
     *
     * @param manifest    The type of playlist used to deliver this asset
     * @param segmentType The type of segment in question
     * @param mimeType    The mimetype we wish to validate
     * @return A boolean signifying if the mime type is valid for the given parameters.
     */
    public boolean isValidMimeTypeForSegment(int manifest, int segmentType, String mimeType) {
        boolean valid = false;
        if (mimeTypesByManifest == null)
            return false;

        Map<String, List<String>> map = null;
        Map<String, List<String>> defaultManifest;

        ManifestType manifestType = manifestTypeFor(manifest);
        if (manifestType != null) {
            map = mimeTypesByManifest.get(manifestType.name());
        }
        // ALL rules are the fallback for every manifest, including manifest codes that have no
        // mapping.
        defaultManifest = mimeTypesByManifest.get( ManifestType.ALL.name() );

        // Check the segments type mapping. We do this even if there is no per-manifest map because the "default all" map may contain segment info.
        SegmentType segment = segmentTypeFor(segmentType);
        // Per-manifest rules are tried first, and ALL rules only if those did not match. Example:
        // HLS allows "video/mp2t" and ALL allows "video/mp4", so an HLS video segment of
        // "video/mp4" is still valid.
        if (segment != null) {
            if (map != null) {
                List<String> permittedMimeTypes;
                if (map.containsKey( segment.name() )) {
                    permittedMimeTypes = map.get( segment.name() );
                    valid = matchesMimeType( permittedMimeTypes, mimeType );
                }
                if (!valid && segment == SegmentType.TEXT) {
                }
            }
            if (!valid) {
                // Check against the default "ALL" segment type mapping.
                if (defaultManifest != null && defaultManifest.containsKey( segment.name() )) {
                    List<String> permittedMimeTypes = defaultManifest.get( segment.name() );
                    valid = matchesMimeType( permittedMimeTypes, mimeType );
                }
            }
        }

        return valid;
    }
}
