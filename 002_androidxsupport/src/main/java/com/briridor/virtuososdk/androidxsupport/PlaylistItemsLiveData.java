/*
 * Keeps one playlist current as LiveData by watching its items content URI. onActive registers a
 * ContentObserver that runs on a background handler and also posts an initial load. Every change
 * notification looks the playlist up again by name through the playlist manager and posts the
 * result. onInactive unregisters the observer and releases the background handler.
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

/**
 * LiveData object that provides a single IPlaylist, refreshed whenever its items change.
 */
public class PlaylistItemsLiveData extends LiveData<IPlaylist>
{
    private Context context;

    protected CursorContentObserver contentObserver = null;
    protected BackgroundHandlerManager handlerManager;
    final IPlaylistManager playlistManager;
    /**
     * Only this object's name and items URI are used; emitted values come from fresh lookups.
     */
    private IPlaylist playlist;

    PlaylistItemsLiveData(@NonNull Virtuoso virtuoso, @NonNull BackgroundHandlerManager handlerManager, IPlaylist playlist)
    {
        context = CommonUtil.getApplicationContext();
        playlistManager = virtuoso.getAssetManager().getPlaylistManager();
        this.handlerManager = handlerManager;
        this.playlist = playlist;
    }

    @Override
    protected void onActive()
    {
        super.onActive();
        contentObserver = new CursorContentObserver(handlerManager.fetchBackgroundHandler());
        // With notifyForDescendants false, only changes reported on this exact URI trigger
        // onChange.
        context.getContentResolver().registerContentObserver(playlist.getItemsContentUri(), false, contentObserver);
        // Also load first result
        final CursorContentObserver observer = contentObserver;
        // The lambda captures the local reference, so it still works if onInactive has cleared the
        // field before the post runs.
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
            IPlaylist pl = playlistManager.find(playlist.getName());
            postValue(pl);
        }
    }
}
