/*
 * Opens a media URI, picks an ExoPlayer extractor for it and runs that extractor only until sample
 * data appears, passing any DRM initialization data it finds to an IDrmInitOutput. The instance is
 * both the extractor's output and the single track output for every track. So format() receives
 * each track's Format and converts its scheme data, while sample bytes are read and thrown away.
 * The first sample sets the cancel flag, which ends the read loop in parseFilePath. Errors go to
 * onError, and endTracks goes to parseComplete.
 */
package com.briridor.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;
import com.briridor.virtuososdk.drm.IDrmInitOutput;
import com.briridor.virtuososdk.drm.IDrmInitParser;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DrmInitParserWrapper implements IDrmInitParser, ExtractorOutput, TrackOutput {

    IDrmInitOutput drmInitOutput;

    private Context context;

    private DataSpec dataSpec;

    @Nullable
    private Extractor extractor;
    private long inputLength;

    /**
     * Volatile so that a cancelLoad from another thread is seen by the read loop. Nothing here
     * sets it back to false, so once it is set, later parseFilePath calls on this instance do no
     * reads.
     */
    private volatile boolean cancelled = false;

    final ExtractorsFactory extractorsFactory;

    public DrmInitParserWrapper(@NonNull IDrmInitOutput drmInitOutputObserver, @NonNull Context ctx) {

        this.context = ctx;
        this.drmInitOutput = drmInitOutputObserver;
        this.extractorsFactory = new DefaultExtractorsFactory();

        positionHolder = new PositionHolder();
    }

    private void handleError(Exception e) {
        drmInitOutput.onError(e);
    }

    /**
     * Runs once per instance, because a chosen extractor is kept and reused. If the factory
     * returns several candidates, each sniffs the stream in turn, and the first match wins. An
     * EOFException while sniffing counts as no match.
     */
    private void selectExtractor(DataReader reader, Uri uri, Map<String, List<String>> responseHeaders, long position, long length, ExtractorInput input) throws Exception {
        if (extractor != null) {
            return;
        }
        Extractor[] extractors = extractorsFactory.createExtractors(uri, responseHeaders);
        if (extractors.length == 1) {
            extractor = extractors[0];
        } else {
            for (Extractor candidate : extractors) {
                try {
                    if (candidate.sniff(input)) {
                        extractor = candidate;
                        break;
                    }
                } catch (EOFException e) {
                    // Do nothing.
                } finally {
                    // Sniffing may only peek, so the read position must still equal the start
                    // unless a candidate matched. Resetting the peek position lets the next
                    // candidate sniff from the same bytes.
                    Assertions.checkState(extractor != null || input.getPosition() == position);
                    input.resetPeekPosition();
                }
            }
            if (extractor == null) {
                throw new Exception("None of the available extractors ("
                        + Util.getCommaDelimitedSimpleClassNames(extractors) + ") could read the stream." + uri);
            }
        }
        // Registers this object as the output, so during read the extractor calls track(),
        // format() and the sample methods on it.
        extractor.init(this);
    }

    private DataSpec buildDataSpec(long position, Uri uri) {
        return new DataSpec.Builder().setUri(uri).setPosition(position).setKey(null).setFlags(6).build();
    }

    /**
     * Shared across parseFilePath calls. It starts at zero, the extractor writes seek targets into
     * it, and the finally block stores the offset reached so that the next call opens from there.
     */
    private final PositionHolder positionHolder;

    @Override
    public boolean parseFilePath(String xmlSourceFile) {
        boolean result = true;

        Uri uri = Uri.parse(xmlSourceFile);
        DataSource dataSource = new DefaultDataSource(context, false);
        ExtractorInput input = null;
        int readResult = Extractor.RESULT_CONTINUE;
        try {
            long position = positionHolder.position;

            dataSpec = buildDataSpec(position, uri);
            inputLength = dataSource.open(dataSpec);
            // open returns the length from the start position, so adding the position gives the
            // absolute end. For example, position 100 and an opened length 900 give inputLength
            // 1000.
            if (inputLength != C.LENGTH_UNSET) {
                inputLength += position;
            }

            input = new DefaultExtractorInput(dataSource, position, inputLength);
            selectExtractor(dataSource, uri, dataSource.getResponseHeaders(), position, inputLength, input);

            while (readResult == Extractor.RESULT_CONTINUE) {
                if (cancelled) {
                    break;
                }
                readResult = extractor.read(input, positionHolder);
            }
        } catch (IOException e) {
            handleError(e);
            result = false;
        } catch (Exception e) {
            handleError(e);
            result = false;
        } finally {
            // On RESULT_SEEK the extractor has already put its target in positionHolder, so
            // overwriting it with the current offset would lose the seek.
            if (readResult != Extractor.RESULT_SEEK && input != null) {
                positionHolder.position = input.getPosition();
            }
            DataSourceUtil.closeQuietly(dataSource);
        }
        return result;
    }

    public void cancelLoad() {
        cancelled = true;
    }

    @Override
    public void format(Format format) {

        final DrmInitData drmInitData = format.drmInitData;

        // Formats without DRM data report nothing. Each track's Format is checked, so
        // locatedDrmInitData may fire more than once, with scheme entries kept in their original
        // order.
        if (drmInitData != null) {

            List<VirtuosoDrmInitData.SchemeInitData> schemeData = new ArrayList<>();
            for (int i = 0; i < drmInitData.schemeDataCount; i++) {

                DrmInitData.SchemeData exoSchemeData = drmInitData.get(i);
                schemeData.add(new VirtuosoDrmInitData.SchemeInitData(exoSchemeData.uuid, exoSchemeData.mimeType, exoSchemeData.data));
            }

            VirtuosoDrmInitData virtuosoDrmInitData = new VirtuosoDrmInitData(schemeData);
            drmInitOutput.locatedDrmInitData(virtuosoDrmInitData);
        }
    }

    @Override
    public int sampleData(DataReader dataReader, int datalength, boolean allowEndOfInput) throws IOException {
        int result = sampleData(dataReader, datalength, allowEndOfInput, 0);
        return result;
    }

    @Override
    public int sampleData(DataReader dataReader, int length, boolean allowEndOfInput, int type) throws IOException {
        // Receiving sample data sets the cancel flag, so parseFilePath stops once the current
        // extractor.read returns.
        cancelLoad();

        // The bytes are read into a throwaway buffer only to move the input past them. At end of
        // input, RESULT_END_OF_INPUT is returned when allowed, and otherwise EOFException is
        // thrown.
        byte[] block = new byte[length];
        int readCount = dataReader.read(block, 0, length);
        if (readCount == C.RESULT_END_OF_INPUT) {
            if (allowEndOfInput) return C.RESULT_END_OF_INPUT;
            throw new EOFException();
        }

        return readCount;
    }

    @Override
    public void sampleData(ParsableByteArray data, int length) {
        sampleData(data, length, 0);
    }

    @Override
    public void sampleData(ParsableByteArray data, int length, int type) {
        cancelLoad();
        // The payload is skipped without copying, which advances the array as the extractor
        // expects.
        data.skipBytes(length);
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset, @Nullable TrackOutput.CryptoData cryptoData) {
        //do nothing
    }

    @Override
    public TrackOutput track(int id, int type) {
        // Every track id and type maps to this same object, so all tracks share the format and
        // discard logic.
        return this;
    }

    @Override
    public void endTracks() {
        // Called when the extractor has declared all its tracks, which is when completion is
        // reported.
        drmInitOutput.parseComplete();
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        //do nothing
    }
}
