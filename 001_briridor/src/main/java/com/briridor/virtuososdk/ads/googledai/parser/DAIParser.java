/*
 * Parses a JSON input stream into a DAIAdStream using Moshi. It returns null when the stream is
 * null or parsing fails. Each failure records an error code, which callers read afterwards through
 * getLastErrorCode.
 */
package com.briridor.virtuososdk.ads.googledai.parser;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSource;
import okio.Okio;

public class DAIParser {
    /**
     * A successful parse does not reset this value, so it holds the code of the most recent
     * failure, or 0 if no parse has failed.
     */
    private int lastErrorCode = 0;
    public static final int INVALID_DOCUMENT_ERROR = -2;
    public static final int INCOMPLETE_DOCUMENT_ERROR = -3;

    public DAIAdStream parseDAIStream(InputStream stream) {
        DAIAdStream daiAdStream = null;
        if (stream != null) {
            BufferedSource source = null;
            try {
                source = Okio.buffer(Okio.source(stream));
                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<DAIAdStream> jsonAdapter = moshi.adapter(DAIAdStream.class);
                daiAdStream = jsonAdapter.fromJson(source);
            } catch (JsonDataException jde) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.i("DAI document missing data : "+jde.getMessage());
                // Moshi throws JsonDataException when the JSON is well formed but does not fit the
                // DAIAdStream shape, so this is reported apart from plain read or syntax errors.
                lastErrorCode = INCOMPLETE_DOCUMENT_ERROR;
            } catch (IOException ioe) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.i("DAI document invalid : "+ioe.getMessage());
                lastErrorCode = INVALID_DOCUMENT_ERROR;
            } finally {
                if (source != null) {
                    try {
                        // Closing the buffered Okio source also closes the wrapped InputStream. A
                        // close failure is ignored because the result is already decided.
                        source.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return daiAdStream;
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }
}
