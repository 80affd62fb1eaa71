/*
 * Downloads a manifest over HTTP, parses it with Manifest.parse against a base url taken from the
 * request url, and checks that it defines at least one stream index. Every failure comes back
 * inside the returned HSSParseResult as a message and numeric code (2 for I/O, 3 for parse or url
 * errors, 4 for no streams, 6 for no manifest). Only a null url is thrown.
 */
package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.ParserException;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HSSManifestParser {

    public static HSSParseResult parseManifest(URL aManifestUri) {
        if (aManifestUri == null) {
            throw new NullPointerException("url");
        }

        HSSParseResult result = new HSSParseResult();

        try {
            // parse the manifest data one way or the other
            HttpURLConnection conn = CommonUtil.Parser.getConnection(aManifestUri);

            int code = conn.getResponseCode();
            // A non-200 response with no positive custom error still goes on to parsing. If
            // reading the body then throws IOException, it is reported as code 2.
            if (code != 200) {
                // attempt to parse any custom error code
                int customError = CommonUtil.checkCustomServerErrors(conn);
                if (customError > 0) {
                    result.setError("Custom error", customError);
                    return result;
                }
            }

            // the manifest's base url is the request url without its last path segment
            String viewUrl = aManifestUri.toString();
            int startIndex = viewUrl.lastIndexOf("/");
            String parentUrl = viewUrl.substring(0, startIndex);
            Manifest manifest = Manifest.parse(conn.getInputStream(), parentUrl);
            if (manifest != null) {
                // ensure we have some streams defined
                List<?> streams = manifest.streamIndices();
                // A parsed manifest with a null or empty stream list is treated as unusable
                // content.
                if (streams == null || streams.isEmpty()) {
                    result.setError("No valid streams", 4);
                } else {
                    HssManifest hssManifest = new HssManifest(manifest, aManifestUri);
                    result.setManifest(hssManifest);
                }
            } else {
                result.setError("no playlist retrieved", 6);
            }
        } catch (IndexOutOfBoundsException ex) {
            result.setError("Invalid manifest url: " + aManifestUri.toString(), 3);
        } catch (ParserException p) {
            result.setError(p.getMessage(), 3);
        } catch (IOException e) {
            result.setError(e.getMessage(), 2);
        }
        
        return result;
    }

    static public class HSSParseResult extends ParseResult<HssManifest> {

        /**
         * Stores the manifest in the field inherited from ParseResult.
         */
        @Override
        public void setManifest(HssManifest manifest) {
            this.manifest = manifest;
        }
    }
}
