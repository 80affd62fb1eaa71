/*
 * Extends the public playlist item with an int ID and setters for its status and pending flag.
 */
package com.briridor.virtuososdk.internal.interfaces.autodownload;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.autodownload.IPlaylistItem;

public interface IInternalPlaylistItem extends IPlaylistItem {

    int getId();

    void setStatus(Common.PlaylistItemStatus value);

    void setPending(boolean pending);

}
