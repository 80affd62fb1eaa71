package com.briridor.virtuososdk.database.impl.provider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briridor.exoplayer.MimeTypesWrapper;
import com.briridor.virtuososdk.client.IMimeTypeSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalMimeTypeSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;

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
 * Class to manage MimeType settings: the allowed mime types per manifest type and segment type,
 * stored as JSON.
 */
public class MimeTypeSettings implements IInternalMimeTypeSettings
{
    /**
     * Constructor
     *
     * @param _settings A reference to the internal settings managers
     */
    public MimeTypeSettings(IInternalSettings _settings)
    {
        settings = _settings;
    }

    /**
     * Parse the JSON and build the MimeType map
     */
    private void parseJson()
    {
        mimeTypes = new HashMap<>();

        // Only the HLS, DASH and ALL keys are read. Other top-level keys, and values that are not
        // objects, are dropped from mimeTypes.
        JSONObject tempJson  = json.optJSONObject(IMimeTypeSettings.ManifestType.HLS.name());
        if(tempJson != null)
            mimeTypes.put(IMimeTypeSettings.ManifestType.HLS.name(), parseSegmentTypes(tempJson));
        tempJson = json.optJSONObject(IMimeTypeSettings.ManifestType.DASH.name());
        if(tempJson != null)
            mimeTypes.put(IMimeTypeSettings.ManifestType.DASH.name(), parseSegmentTypes(tempJson));
        tempJson = json.optJSONObject(IMimeTypeSettings.ManifestType.ALL.name());
        if(tempJson != null)
            mimeTypes.put(IMimeTypeSettings.ManifestType.ALL.name(), parseSegmentTypes(tempJson));
    }

    /**
     * Build the JSON string from the MimeType map
     */
    private void buildJson()
    {
        // Rebuilds json from mimeTypes. A manifest type that fails to serialize is printed and
        // left out, and the others are still written.
        json = new JSONObject();
        if(mimeTypes.containsKey(IMimeTypeSettings.ManifestType.HLS.name()))
        {
            try
            {
                json.put(IMimeTypeSettings.ManifestType.HLS.name(), toJsonObject(mimeTypes.get(IMimeTypeSettings.ManifestType.HLS.name())));
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        if(mimeTypes.containsKey(IMimeTypeSettings.ManifestType.DASH.name()))
        {
            try
            {
                json.put(IMimeTypeSettings.ManifestType.DASH.name(), toJsonObject(mimeTypes.get(IMimeTypeSettings.ManifestType.DASH.name())));
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        if(mimeTypes.containsKey(IMimeTypeSettings.ManifestType.ALL.name()))
        {
            try
            {
                json.put(IMimeTypeSettings.ManifestType.ALL.name(), toJsonObject(mimeTypes.get(IMimeTypeSettings.ManifestType.ALL.name())));
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Helper method to convert the map to JSON
     *
     * @param typeMimes A map of segmentType to mimetypes for a single SegmentedFileType
     *
     * @return the JSONObject
     */
    private JSONObject toJsonObject(Map<String, List<String>> typeMimes) throws JSONException
    {
        JSONObject json = new JSONObject();
        for(String key : typeMimes.keySet())
        {
            String keyString = key;
            JSONArray value = new JSONArray();
            List<String> listVal = typeMimes.get(keyString);
            // A null list is written as an empty JSON array rather than being left out.
            if(listVal != null)
            {
                for(String v : listVal)
                {
                    value.put(v);
                }
            }
            json.put(keyString, value);
        }
        return json;
    }

    /**
     * Helper method to parse HLS and DASH segment types from mimetype JSON
     *
     * @param segmentsJson the JSON representing parsed segments for a file type
     *
     * @return The map of segmentType to list of mimetypes for each segment type
     */
    private static HashMap<String,List<String>> parseSegmentTypes(JSONObject segmentsJson)
    {
        // Only names from SegmentType are read. Missing or empty arrays are left out, so an absent
        // key and an empty list behave the same.
        HashMap<String, List<String>> retVal = new HashMap<>();

        for(IMimeTypeSettings.SegmentType segmentType : IMimeTypeSettings.SegmentType.values())
        {
            JSONArray segmentTypeJson = segmentsJson.optJSONArray(segmentType.name());
            if(segmentTypeJson != null && segmentTypeJson.length() > 0)
            {
                List<String> mimeTypeList = new ArrayList<>();
                for(int i = 0; i < segmentTypeJson.length(); i++)
                {
                    mimeTypeList.add(segmentTypeJson.optString(i, ""));
                }
                retVal.put(segmentType.name(), mimeTypeList);
            }
        }
        return retVal;
    }

    /**
     * Helper method to determine if the specified mimeType is contained within the specified list
     *
     * @param mimeTypeList List of mime type strings to check
     * @param mimeType Mime type string to test for
     *
     * @return true if the mimeType is in the list
     */
    private static boolean containsMimeType(List<String> mimeTypeList, String mimeType)
    {
        // Check the list for 1) an exact match or 2) if any pattern in the list contains the mimeType string
        for(String mt : mimeTypeList)
        {
            // The candidate is lowercased but list entries are not, so only lowercase entries can
            // match. The match is equality or substring. For example, "mp4" matches the entry
            // "video/mp4", and an empty candidate matches any entry.
            if(mimeType.toLowerCase(Locale.US).equals(mt) || mt.contains(mimeType.toLowerCase(Locale.US)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Helper method to return a SegmentedFileType from int type
     *
     * @param manifestType the mediaformat property defining segmentedFileType
     *
     * @return the ManifestType for the input
     */
    private static IMimeTypeSettings.ManifestType toManifestType(int manifestType)
    {
        // Codes other than the three listed give null. The caller then skips the manifest-specific
        // map and checks only ALL.
        IMimeTypeSettings.ManifestType segmentedFileType = null;
        switch (manifestType)
        {
            case 6:
            {
                segmentedFileType = IMimeTypeSettings.ManifestType.HLS;
            }
            break;
            case 8:
            {
                segmentedFileType = IMimeTypeSettings.ManifestType.DASH;
            }
            break;
            case 4:
            {
                segmentedFileType = IMimeTypeSettings.ManifestType.ALL;
            }
            break;
        }
        return segmentedFileType;
    }
    /**
     * Helper method to return a SegmentType from int type
     *
     * @param segmentType the mediatrack property defining segmentType
     *
     * @return the SegmentType for the input
     */
    private static IMimeTypeSettings.SegmentType toSegmentType(int segmentType)
    {
        IMimeTypeSettings.SegmentType segment = null;
        switch (segmentType)
        {
            case 2:
            {
                segment = IMimeTypeSettings.SegmentType.VIDEO;
            }
            break;
            case 3:
            {
                segment = IMimeTypeSettings.SegmentType.AUDIO;
            }
            break;
            // Both 4 and 5 map to TEXT.
            case 4:
            case 5:
            {
                segment = IMimeTypeSettings.SegmentType.TEXT;
            }
            break;
            case 6:
            {
                segment = IMimeTypeSettings.SegmentType.INIT;
            }
            break;
            case 7:
            {
                segment = IMimeTypeSettings.SegmentType.LICENSE;
            }
            break;
            case 8:
            {
                segment = IMimeTypeSettings.SegmentType.IFRAME;
            }
            break;
            case 9:
            {
                segment = IMimeTypeSettings.SegmentType.ANCILLARY;
            }
            break;
            // Unmapped codes give null, which makes isValidMimeTypeForSegment return false.
            default:
            {
                segment = null;
            }
            break;
        }
        return segment;
    }

    private IInternalSettings settings;                     /** Internal reference to the internal Settings manager */
    private HashMap<String, HashMap<String,List<String>>> mimeTypes;  /** Internal map of MimeTypes */
    private JSONObject json;                                /** JSon rep of the MimeTypes map */

    public void initialize(@NonNull String settingsString)
    {
        try
        {
            // Unparseable input clears both json and mimeTypes. toString then returns "" and every
            // validity check is false until a setter recreates the map.
            json = new JSONObject(settingsString);
        }
        catch (JSONException e)
        {
            json = null;
            mimeTypes = null;
        }
        if(json != null)
        {
            parseJson();
        }
    }

    @Override
    @NonNull
    public String toString()
    {
        // Returns "" when there is no JSON, either before initialize or after a failed parse.
        return json != null ? json.toString() : "";
    }

    @Override
    public void setMimeTypesForFileAndSegment(IMimeTypeSettings.ManifestType manifestType, IMimeTypeSettings.SegmentType segmentType, String[] list)
    {
        List<String> l = null;
        if(list != null && list.length > 0)
        {
            // Arrays.asList is backed by the caller's array, so later writes to that array change
            // the stored list. An empty array is treated like null and removes the segment type.
            l = Arrays.asList(list);
        }
        setMimeTypesForFileAndSegment(manifestType, segmentType, l);
    }

    @Override
    public void setMimeTypesForFileAndSegment(IMimeTypeSettings.ManifestType manifestType, IMimeTypeSettings.SegmentType segmentType, List<String> list)
    {
        // A null manifest or segment type changes nothing and persists nothing.
        if(manifestType != null && segmentType != null)
        {
            // First, check to see if the collection is null
            if(mimeTypes == null)
            {
                mimeTypes = new HashMap<>();
            }

            // See if one exists for this manifest type yet
            HashMap<String,List<String>> typeMimes;
            if(mimeTypes.containsKey(manifestType.name()))
            {
                typeMimes = mimeTypes.get(manifestType.name());
            }
            else
            {
                typeMimes = new HashMap<>();
            }

            // if the contents are null then remove the segment type from the sub-map
            if(list == null || list.size() == 0)
            {
                // A null or empty list removes the segment type. Below, a manifest type left with
                // no segment types is dropped entirely, so it is never written as an empty object.
                typeMimes.remove(segmentType.name());
            }
            else
            {
                // Set the list
                typeMimes.put(segmentType.name(), list);
            }

            // now, if after updating, map contains no elements, then remove it from the main map
            if(typeMimes.size() == 0)
            {
                mimeTypes.remove(manifestType.name());
            }
            else
            {
                mimeTypes.put(manifestType.name(), typeMimes);
            }

            // Rebuild the json
            buildJson();

            // Update the settings
            settings.updateMimeTypeSettings(this.toString());
        }
    }

    @Override
    public List<String> getMimeTypesForFileAndSegment(IMimeTypeSettings.ManifestType manifestType, IMimeTypeSettings.SegmentType segmentType)
    {
        // First, check to see if the collection is null
        HashMap<String,List<String>> typeMimes;
        List<String> list = null;
        if(mimeTypes != null && (typeMimes = mimeTypes.get(manifestType.name())) != null)
        {
            list = typeMimes.get(segmentType.name());
            // For TEXT the CC and SUBTITLES lists are appended. For example, TEXT ["a"] plus CC
            // ["b"] gives ["a","b"]. Other segment types return the stored list itself, so changes
            // made by the caller alter the settings in memory.
            if(segmentType == IMimeTypeSettings.SegmentType.TEXT)
            {
                // Work on a copy so the stored list is not changed
                if(list != null)
                {
                    list = new ArrayList<>(list);
                }
                if(typeMimes.containsKey(IMimeTypeSettings.SegmentType.CC.name()))
                {
                    if(list == null)
                    {
                        list = new ArrayList<>();
                    }
                    list.addAll(typeMimes.get(IMimeTypeSettings.SegmentType.CC.name()));
                }
                if(typeMimes.containsKey(IMimeTypeSettings.SegmentType.SUBTITLES.name()))
                {
                    if(list == null)
                    {
                        list = new ArrayList<>();
                    }
                    list.addAll(typeMimes.get(IMimeTypeSettings.SegmentType.SUBTITLES.name()));
                }
            }
        }

        // Never returns null. An unknown combination yields an empty list.
        if(list == null)
        {
            list = new ArrayList<>();
        }

        return list;
    }

    @Override
    public boolean isValidMimeTypeForSegment(int fileType, int segmentType, @NonNull String mimeType, @Nullable ArrayList<String> validList)
    {
        // The manifest-specific list is checked first, then the ALL list. Each list that fails to
        // match is appended to validList, so validList can hold entries from both maps. With no
        // configured types, or an unmapped segment code, the result is false.
        boolean bIsValid = false;
        if(mimeTypes != null)
        {
            Map<String, List<String>> typeMimes = null;
            IMimeTypeSettings.ManifestType manifestType = toManifestType(fileType);
            if(manifestType != null)
            {
                typeMimes = mimeTypes.get(manifestType.name());
            }
            Map<String, List<String>> allMimes = mimeTypes.get(IMimeTypeSettings.ManifestType.ALL.name());

            List<String> list;
            IMimeTypeSettings.SegmentType segType = toSegmentType(segmentType);
            if(segType != null)
            {
                if(typeMimes != null)
                {
                    if(typeMimes.containsKey(segType.name()))
                    {
                        list = typeMimes.get(segType.name());
                        if(list != null)
                        {
                            bIsValid = containsMimeType(list, mimeType);
                            if(bIsValid == false && validList != null)
                            {
                                validList.addAll(list);
                            }
                        }
                    }
                    // special case for text
                    if(bIsValid == false && segType == IMimeTypeSettings.SegmentType.TEXT)
                    {
                        // The isText fallback is reached only when the manifest type has its own
                        // map. A match through ALL alone never reaches it.
                        bIsValid = MimeTypesWrapper.isText(mimeType, validList);
                    }
                }
                // then check the ALL file type map for that segment type
                if(bIsValid == false && allMimes != null && allMimes.containsKey(segType.name()))
                {
                    list = allMimes.get(segType.name());
                    if(list != null)
                    {
                        bIsValid = containsMimeType(list, mimeType);
                        if(bIsValid == false && validList != null)
                        {
                            validList.addAll(list);
                        }
                    }
                }
            }
        }
        return bIsValid;
    }
}
