package com.briridor.virtuososdk.client.drm;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * DRM init data as a list of scheme data, each tagged with its scheme UUID.
 */
public final class VirtuosoDrmInitData implements IDrmInitData {

    private static final UUID UUID_NIL = new UUID(0L, 0L);

    private final SchemeInitData[] schemeDatas;
    /** The number of scheme data entries. */
    public final int schemeDataCount;
    /** The protection scheme type (cenc, cbcs ...), or null if unknown. */
    public final String schemeType;

    public VirtuosoDrmInitData(List<SchemeInitData> schemeDatas) {
        this(schemeDatas.toArray(new SchemeInitData[0]));
    }

    public VirtuosoDrmInitData(SchemeInitData... schemeDatas) {
        this.schemeDatas = schemeDatas.clone();
        this.schemeDataCount = schemeDatas.length;
        this.schemeType = null;
    }

    /** Returns the scheme data at the index. */
    public SchemeInitData get(int index) {
        return schemeDatas[index];
    }

    /** Returns the first scheme data matching the UUID, or null. */
    @Override
    public SchemeInitData get(UUID schemeUuid) {
        for (SchemeInitData schemeData : schemeDatas) {
            if (schemeData.matches(schemeUuid)) {
                return schemeData;
            }
        }
        return null;
    }

    /**
     * Init data for one scheme, with its UUID.
     */
    public static final class SchemeInitData extends IDrmInitData.SchemeInitData {
        public final UUID uuid;

        public SchemeInitData(UUID uuid, String mimeType, byte[] data) {
            super(mimeType, data);
            this.uuid = uuid;
        }

        /** True if this data is for the scheme, or is universal (nil UUID). */
        public boolean matches(UUID schemeUuid) {
            return UUID_NIL.equals(uuid) || uuid.equals(schemeUuid);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SchemeInitData)) return false;
            SchemeInitData other = (SchemeInitData) o;
            return uuid.equals(other.uuid) && String.valueOf(mimeType).equals(String.valueOf(other.mimeType))
                    && Arrays.equals(data, other.data);
        }

        @Override
        public int hashCode() {
            return 31 * uuid.hashCode() + Arrays.hashCode(data);
        }
    }
}
