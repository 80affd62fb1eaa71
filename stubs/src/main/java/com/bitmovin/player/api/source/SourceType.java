// Stand-in for the Bitmovin player v3 SDK (not served here): the source types 004 uses.
package com.bitmovin.player.api.source;

public enum SourceType {
    Dash,
    Hls
}
