/*
 * Assembles an ISO BMFF file from nested boxes, innermost first. Each box starts with its total
 * size and four-character type, and full boxes add a zero version-and-flags word. The result is
 * ftyp followed by a moov holding mvhd, one sound trak with an empty sample table, mvex/trex, and
 * the pssh atom for the given scheme and data.
 */
package com.briridor.virtuososdk.drm;

import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Builds a small fragmented-MP4 init segment: one audio track and a pssh box in the moov. */
public final class InitSegment {

    private InitSegment() {}

    public static byte[] withPssh(UUID scheme, byte[] psshData) {
        byte[] pssh = PsshAtomUtil.buildPsshAtom(scheme, psshData);
        // Offsets count from the body after the version/flags word. Offset 8 holds the timescale
        // in mvhd and mdhd (1000 and 48000) and the track ID in tkhd (1). In hdlr, offset 4 holds
        // the handler type 'soun'.
        byte[] mvhd = full("mvhd", ByteBuffer.allocate(96).putInt(8, 1000).array());
        byte[] tkhd = full("tkhd", ByteBuffer.allocate(80).putInt(8, 1).array());
        byte[] mdhd = full("mdhd", ByteBuffer.allocate(20).putInt(8, 48000).array());
        byte[] hdlr = full("hdlr", ByteBuffer.allocate(21).put(4, (byte) 's').put(5, (byte) 'o')
                .put(6, (byte) 'u').put(7, (byte) 'n').array());
        // 'ac-3' sample entry: reserved(6) dref index(2) reserved(8) channels(2) sample size(2)
        // reserved(4) sample rate 16.16(4)
        byte[] ac3 = box("ac-3", ByteBuffer.allocate(28).putShort(6, (short) 1).putShort(16, (short) 2)
                .putShort(18, (short) 16).putInt(24, 48000 << 16).array());
        byte[] stsd = full("stsd", concat(ByteBuffer.allocate(4).putInt(1).array(), ac3));
        // The sample tables hold only zero counts; stsz carries a zero sample size plus a zero
        // count, so it needs 8 bytes.
        byte[] stbl = box("stbl", concat(stsd, full("stts", new byte[4]), full("stsc", new byte[4]),
                full("stsz", new byte[8]), full("stco", new byte[4])));
        byte[] trak = box("trak", concat(tkhd, box("mdia", concat(mdhd, hdlr, box("minf", stbl)))));
        // trex gives track 1 a default sample description index of 1.
        byte[] trex = full("trex", ByteBuffer.allocate(20).putInt(0, 1).putInt(4, 1).array());
        byte[] moov = box("moov", concat(mvhd, trak, box("mvex", trex), pssh));
        byte[] ftyp = box("ftyp", "iso6\0\0\0\0iso6dash".getBytes(StandardCharsets.US_ASCII));
        return concat(ftyp, moov);
    }

    /**
     * The size includes the 8-byte header: full("stts", new byte[4]) gives 8 + 4 + 4 = 16 bytes.
     */
    private static byte[] box(String type, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).putInt(8 + payload.length)
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(payload).array();
    }

    /** A box with version 0 and no flags. */
    private static byte[] full(String type, byte[] payload) {
        return box(type, concat(new byte[4], payload));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
