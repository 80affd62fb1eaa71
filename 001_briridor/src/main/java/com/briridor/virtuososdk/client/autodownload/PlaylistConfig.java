package com.briridor.virtuososdk.client.autodownload;

/**
 * An implementation of {@link IPlaylistConfig}
 */
public class PlaylistConfig implements IPlaylistConfig {
    /**
     * All fields are final and have no setters, so a config cannot change after construction. To
     * change one, copy it with the PlaylistConfigBuilder(IPlaylistConfig) constructor.
     */
    private final String name;
    private final boolean playbackRequired;
    private final boolean assetHistoryConsidered;
    private final boolean searchFromBeginning;
    
    /**
     * protected config constructor - get one from the builder
     * @param name the name of the playlist
     * @param playbackRequired required playback
     * @param assetHistoryConsidered asset history considered
     * @param searchFromBeginning search from beginning enabled
     */
    protected PlaylistConfig(String name, boolean playbackRequired, boolean assetHistoryConsidered, boolean searchFromBeginning) {
        // No validation happens here. The non-empty name rule is enforced only in
        // PlaylistConfigBuilder.build.
        this.name = name;
        this.playbackRequired = playbackRequired;
        this.assetHistoryConsidered = assetHistoryConsidered;
        this.searchFromBeginning = searchFromBeginning;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isPlaybackRequired() {
        return playbackRequired;
    }

    @Override
    public boolean isAssetHistoryConsidered() {
        return assetHistoryConsidered;
    }

    @Override
    public boolean isSearchFromBeginningEnabled() {
        return searchFromBeginning;
    }
}
