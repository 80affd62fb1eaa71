/*
 * Publishes the full list of playlists as LiveData. While it is active, a ContentObserver on the
 * playlist manager's content URI runs on a background handler, and each notification reloads every
 * playlist and posts the list. An initial load is posted when observation starts, so observers get
 * a value before any change happens. onInactive unregisters the observer, clears the field and
 * releases the handler.
 */
package com.briridor.virtuososdk.androidxsupport;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.briridor.virtuososdk.androidxsupport.impl.BackgroundHandlerManager;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.autodownload.IPlaylist;
import com.briridor.virtuososdk.client.autodownload.IPlaylistManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.List;

/**
 * LiveData object that provides a list of all IPlaylist objects, refreshed whenever playlists change.
 */
public class PlaylistLiveData extends LiveData<List<IPlaylist>>
{
    private final Context context;

    protected CursorContentObserver contentObserver = null;
    protected BackgroundHandlerManager handlerManager;
    /**
     * Supplies both the watched URI and the reloaded list.
     */
    final IPlaylistManager playlistManager;

    PlaylistLiveData(@NonNull Virtuoso virtuoso, @NonNull BackgroundHandlerManager handlerManager)
    {
        context = CommonUtil.getApplicationContext();
        playlistManager = virtuoso.getAssetManager().getPlaylistManager();
        this.handlerManager = handlerManager;
    }

    @Override
    protected void onActive()
    {
        super.onActive();
        contentObserver = new CursorContentObserver(handlerManager.fetchBackgroundHandler());
        // notifyForDescendants is false, so only notifications on this exact URI are delivered.
        context.getContentResolver().registerContentObserver(playlistManager.CONTENT_URI(), false, contentObserver);
        // Also load first result
        final CursorContentObserver observer = contentObserver;
        // The first load runs on the background handler through the captured local observer, which
        // stays valid even after onInactive nulls the field.
        handlerManager.fetchBackgroundHandler().post(() -> observer.onChange(false, null));
    }

    @Override
    protected void onInactive()
    {
        super.onInactive();
        context.getContentResolver().unregisterContentObserver(contentObserver);
        contentObserver = null;
        handlerManager.releaseBackgroundHandler();
    }

    class CursorContentObserver extends ContentObserver
    {
        public CursorContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            List<IPlaylist> updatedList = playlistManager.findAllPlaylists();
            postValue(updatedList);
        }
    }
}
