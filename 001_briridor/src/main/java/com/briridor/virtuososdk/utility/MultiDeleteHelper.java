package com.briridor.virtuososdk.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class MultiDeleteHelper {
    /**
     * The prefs file holds an index of pending tags under MULTIDELETE_KEYS, plus one UUID set per
     * tag stored under "MD_" + tag.
     */
    public static String PREF_FILE_MUTLIDELETE = "mutlidete_pref_file";

    public static String MULTIDELETE_KEYS = "multidelete_uuid_keys";

    /**
     * Results for checking asset for multidelete status.
     */
    public enum Status {
        /** There are no pending multideletes on this device */
        NO_PENDING_MULTIDELETES,

        /** The asset is not part of a multidelete event */
        ASSET_ID_NOT_MULTIDELETE,

        /** The asset was found and was removed from the list, but remains for other assets. */
        ASSET_ID_FOUND,

        /** The asset was found and was removed from the list, and it was the last entry so this is now completed. */
        MULTIDELETE_COMPLETE
    }

    /**
     * Wrapper class that is returned as a result of a call to {@link #checkAssetUuidForMultiDelete(Context, String)}.
     */
    public static class AssetIdCheckResult {
        public final Status status;
        public final int remainingCount;
        /**
         * For NotMultidelete this holds the checked asset UUID rather than a tag.
         */
        public final String multiDeteteTag;

        private AssetIdCheckResult(Status status, int remainingCount, String multiDeteteTag) {
            this.status = status;
            this.remainingCount = remainingCount;
            this.multiDeteteTag = multiDeteteTag;
        }

        public static AssetIdCheckResult NonePending() {
            return new AssetIdCheckResult(Status.NO_PENDING_MULTIDELETES,0,null);
        }

        public static AssetIdCheckResult NotMultidelete(String uuid) {
            return new AssetIdCheckResult(Status.ASSET_ID_NOT_MULTIDELETE, 0, uuid);
        }

        public static AssetIdCheckResult AssetFound(int remainingCount, String multiDeleteTag) {
            return new AssetIdCheckResult(Status.ASSET_ID_FOUND,remainingCount, multiDeleteTag);
        }

        public static AssetIdCheckResult MultiDeleteComplete(String multiDeleteTag) {
            return new AssetIdCheckResult(Status.MULTIDELETE_COMPLETE, 0, multiDeleteTag);
        }
    }

    /**
     * Persists information into the shared preferences to support asset deletions for multi-asset delete requests.
     * @param context The context to write to. Can be application context.
     * @param multiDeleteTag The tag associated with this request.
     * @param assetUuids The set of UUIDs that are to be deleted.
     * @return If successfully persisted.
     */
    public static boolean registerMultiDeleteUUID(Context context, String multiDeleteTag, Set<String> assetUuids) {
        // A tag already in the index is not overwritten: the call returns false and keeps the
        // stored UUID set.
        boolean wasPutSuccessful = false;
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE_MUTLIDELETE, 0);
        Set<String> currentMultiDeletes = settings.getStringSet(MULTIDELETE_KEYS,new HashSet<>());

        if (!currentMultiDeletes.contains(multiDeleteTag)) {
            // The set returned by getStringSet must not be modified, so a copy is changed and
            // written back.
            Set<String> newMultiDeletes = new HashSet<>(currentMultiDeletes);
            newMultiDeletes.add(multiDeleteTag);
            // commit writes synchronously and reports success; the index and the tag's UUID set
            // are written in one edit.
            wasPutSuccessful = settings.edit().putStringSet(MULTIDELETE_KEYS,newMultiDeletes).putStringSet("MD_" + multiDeleteTag, assetUuids).commit();

        }

        return wasPutSuccessful;
    }


    /**
     * Checks if the provided asset UUID is part of a multidelete event and if so updates the event accordingly.
     * This method returns a <code>AssetIdCheckResult</code> object which indicates that result of the check.
     * The possible outcomes are:
     * <ul>
     *     <li>There was no pending multi-delete events</li>
     *     <li>The asset was not part of the pending events</li>
     *     <li>The asset was found and the number of assets remaining in the event</li>
     *     <li>The asset was found and this was the final one of the event, so it is now completed</li>
     * </ul>
     * @param context The application context
     * @param assetUuid The uuid that is to be checked
     * @return The result.
     */
    @SuppressLint("ApplySharedPref")
    public static AssetIdCheckResult  checkAssetUuidForMultiDelete(Context context, String assetUuid) {

        SharedPreferences settings = context.getSharedPreferences(PREF_FILE_MUTLIDELETE, 0);
        Set<String> currentMultiDeletes = settings.getStringSet(MULTIDELETE_KEYS,new HashSet<>());

        if (currentMultiDeletes.isEmpty()) {
            return AssetIdCheckResult.NonePending();
        } else {
            Set<String> ids;
            Set<String> niuIds = new HashSet<>(currentMultiDeletes);

            // Stops at the first tag whose set holds the UUID. If a UUID is in several tags, only
            // one is updated per call, and set order decides which.
            for (String multiDeteTag : currentMultiDeletes) {
                ids = settings.getStringSet("MD_" + multiDeteTag,new HashSet<String>());
                if (ids.contains(assetUuid)) {
                    // Removing the last UUID drops the tag's set and its index entry in one
                    // commit. For example, a tag with 3 UUIDs gives AssetFound with 2, then with
                    // 1, then MultiDeleteComplete.
                    if (ids.size() == 1) {
                        niuIds.remove(multiDeteTag);
                        settings.edit().remove("MD_" + multiDeteTag).putStringSet(MULTIDELETE_KEYS,niuIds).commit();
                        return AssetIdCheckResult.MultiDeleteComplete(multiDeteTag);
                    } else {
                        // Copied because the stored set must not be modified in place.
                        HashSet<String> newList = new HashSet<>(ids);
                        newList.remove(assetUuid);
                        settings.edit().putStringSet("MD_" + multiDeteTag, newList).commit();
                        return AssetIdCheckResult.AssetFound(newList.size(),multiDeteTag);
                    }
                }
            }

            return AssetIdCheckResult.NotMultidelete(assetUuid);
        }
    }
}
