package com.briridor.virtuososdk.client.autodownload;

import android.text.TextUtils;

/**
 * {@code PlaylistConfigBuilder} is a builder for 
 * configuration objects containing all required
 * parameters to use when managing playlists including 
 * creating, appending and determining eligibility through real time contextual matching.
 * 
 */
public class PlaylistConfigBuilder  {
    /**
     * Name starts as null, so build throws until withName sets a non-empty name. Playback defaults
     * to required, and the two other flags default to off.
     */
    private String name = null;
    private boolean playbackRequired = true;
    private boolean assetHistoryConsidered = false;
    private boolean searchFromBeginning = false;
    
    /**
     * Default config builder
     */
    public PlaylistConfigBuilder() {
    }
    
    /**
     * Utility constructor for making modifications to an existing configuration.
     * @param src initialize with a config obtained from another source
     */
    public PlaylistConfigBuilder(IPlaylistConfig src) {
        // Copies every field from src. A null src throws NullPointerException on the first getter
        // call.
        this.name = src.getName();
        this.playbackRequired = src.isPlaybackRequired();
        this.assetHistoryConsidered = src.isAssetHistoryConsidered();
        this.searchFromBeginning = src.isSearchFromBeginningEnabled();
    }
    
    /**
     * Specifies the name of the playlist this configuration applies to. 
     * 
     * Playlist names must be unique, and can only be used for a single playlist.
     * @param name the name of the playlist
     * @return  the playlist config builder for chaining
     */
    public PlaylistConfigBuilder withName(String name) {
        this.name = name;
        // Returns the same builder so calls can be chained. The name is checked only in build, not
        // here.
        return this;
    }
    
    /**
     * Set whether the intent {@link Common#ACTION_VIRTUOSO_REALTIME_ASSETADDED}
     * will be triggered after real time contextual match eligibility. Note
     * that this decision should only apply to new content.
     * 
     * Default value is {@code true}.
     * @param playbackRequired playback required
     * @return the playlist config builder for chaining
     */
    public PlaylistConfigBuilder requirePlayback(boolean playbackRequired) {
        this.playbackRequired = playbackRequired;
        
        return this;
    }
    
    /**
     * Sets which existing assets to be considered for real time contextual matching eligibility.
     * 
     * Default value is {@code false}.
     * @param assetHistoryConsidered true - existing playlist assets considered 
     * @return the playlist config builder for chaining
     */
    public PlaylistConfigBuilder considerAssetHistory(boolean assetHistoryConsidered) {
        this.assetHistoryConsidered = assetHistoryConsidered;
        
        return this;
    }
    
    /**
     * Informs whether to use the playlist cursor from the beginning 
     * of the table or if the freshly (last inserted) items should be pre-loaded 
     * for in-memory pagination. With the in-memory pagination, two cursors
     * with one page each are automatically held in memory during the real time
     * contextual match. 
     * 
     * Default value is {@code false}.
     * @param searchFromBeginning Set to true to return the cursor from the beginning of the table.
     * @return the playlist config builder for chaining
     */
    public PlaylistConfigBuilder searchFromBeginning(boolean searchFromBeginning) {
        this.searchFromBeginning = searchFromBeginning;
        
        return this;
    }
    
    /**
     * @return a configuration object
     */
    public IPlaylistConfig build() {
        // TextUtils.isEmpty is true for both null and "", so both are rejected. A whitespace-only
        // name such as " " passes this check.
        if (!TextUtils.isEmpty(name)) {
            return new PlaylistConfig(name, playbackRequired, assetHistoryConsidered, searchFromBeginning);
        } else {
            throw new IllegalArgumentException("Playlist requires a name");
        }
    }
}
