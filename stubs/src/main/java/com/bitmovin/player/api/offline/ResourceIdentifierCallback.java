// Stand-in for the Bitmovin player v3 SDK (not served here): the callback type 004 passes (as null).
package com.bitmovin.player.api.offline;

public interface ResourceIdentifierCallback {
}
