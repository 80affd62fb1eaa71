package com.briridor.virtuososdk.internal.interfaces.playlist;

/**
 * This class represents an asset within a playlist.
 */
public interface IPlaylistItem {

}
