package com.briridor.virtuososdk.support.exoplayer211.drm;

import com.google.android.exoplayer2.drm.DrmInitData;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Util class to get UUID from DrmInitData
 *
 @hide
 */
public class UUIDUtil
{
    /**
     * Get UUID from {@link DrmInitData.SchemeData} by reading its <code>uuid</code> field reflectively.
     * <p>
     * @param schemeData ExoPlayer's SchemeData
     */
    public static UUID getUUIDFromSchemeData(DrmInitData.SchemeData schemeData)
    {
        // Returns null when the field is missing or cannot be read. getDeclaredField searches only
        // the runtime class, not its superclasses, and throws rather than returning null.
        UUID uuid = null;
        try
        {
            Class c = schemeData.getClass();
            Field uuidField = c.getDeclaredField("uuid");
            if ( null != uuidField )
            {
                uuidField.setAccessible(true);
                uuid = (UUID)uuidField.get(schemeData);
            }
        }
        catch (IllegalAccessException | NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        return uuid;
    }
}
