package com.briridor.virtuososdk.proxy;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSource;
import okio.Okio;
import okio.Pipe;
import okio.Source;

/**
 * Reads one upstream source twice: {@link #original()} reads the upstream, and every byte it reads
 * is copied for {@link #mirror()}, which another thread reads at its own pace. The copy is held in
 * an unbounded pipe, so a slow mirror reader never holds up the original. The mirror ends when the
 * original reaches the end of the upstream or is closed.
 */
public final class MirroredSource {
    private final Pipe pipe = new Pipe(Long.MAX_VALUE);
    private final BufferedSink copy = Okio.buffer(pipe.sink());
    private final Source original;
    private boolean mirrorOpen = true;

    public MirroredSource(Source upstream) {
        this.original = new ForwardingSource(upstream) {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read;
                try {
                    read = super.read(sink, byteCount);
                } catch (IOException e) {
                    endMirror();
                    throw e;
                }
                if (read == -1) {
                    endMirror();
                } else {
                    mirrorBytes(sink, sink.size() - read, read);
                }
                return read;
            }

            @Override
            public void close() throws IOException {
                endMirror();
                super.close();
            }
        };
    }

    private synchronized void mirrorBytes(Buffer from, long offset, long count) {
        if (!mirrorOpen) {
            return;
        }
        try {
            from.copyTo(copy.getBuffer(), offset, count);
            copy.emit();
        } catch (IOException e) {
            // the mirror's reader has gone; the original carries on alone
            mirrorOpen = false;
        }
    }

    private synchronized void endMirror() {
        if (mirrorOpen) {
            mirrorOpen = false;
            try {
                copy.close();
            } catch (IOException ignore) {
                // the mirror's reader has gone
            }
        }
    }

    /** The upstream, copying what it reads to the mirror. */
    public Source original() {
        return original;
    }

    /** The bytes the original has read, in order; ends when the original ends. */
    public Source mirror() {
        return pipe.source();
    }
}
