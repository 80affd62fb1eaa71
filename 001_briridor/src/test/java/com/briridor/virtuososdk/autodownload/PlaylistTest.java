package com.briridor.virtuososdk.autodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.ads.AdImpressionTest;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.IDASHManifestRenditionSelector;
import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.autodownload.IPlaylistAssetProvider;
import com.briridor.virtuososdk.client.autodownload.PlaylistConfigBuilder;
import com.briridor.virtuososdk.client.autodownload.VirtuosoPlaylistAssetItem;
import com.briridor.virtuososdk.client.subscriptions.ISubscriptionsProvider;
import com.briridor.virtuososdk.database.impl.provider.VirtuosoContentProvider;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A played, downloaded and deleted item makes the playlist ask the host for the next asset; the host's answer decides. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static final List<String> asked = new ArrayList<>();

    /** The host's background manager (named in the manifest meta-data): its playlist provider cancels the download. */
    public static class Host implements IBackgroundProcessingManager {
        @Override public IManifestParserObserver getManifestParserObserver() { return null; }
        @Override public IDASHManifestRenditionSelector getDASHManifestRenditionSelector() { return null; }
        @Override public IHLSManifestRenditionSelector getHLSManifestRenditionSelector() { return null; }
        @Override public IClientSideAdsParserProvider getClientSideAdsParserProvider() { return null; }
        @Override public IPrepareURLObserver getSegmentPrepareObserver() { return null; }
        @Override public ISubscriptionsProvider getSubscriptionsProvider() { return null; }
        @Override public IPlaylistAssetProvider getPlaylistProvider() {
            return new IPlaylistAssetProvider() {
                @Override public VirtuosoPlaylistAssetItem getAssetParamsForAssetId(String assetID) {
                    asked.add(assetID);
                    return new VirtuosoPlaylistAssetItem(VirtuosoPlaylistAssetItem.PlaylistAssetOption.CancelDownloading, null);
                }
                @Override public IIdentifier didProcessAssetForPlaylist(IIdentifier asset, String playlistName) { return asset; }
            };
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == List.class) return new ArrayList<>();
            return null;
        });
    }

    private static int itemState(Context context, String authority, String assetId) {
        try (Cursor c = context.getContentResolver().query(
                com.briridor.virtuososdk.database.impl.provider.Playlist.Columns.CONTENT_URI(authority),
                null, "assetId=?", new String[] {assetId}, null)) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex("itemState"));
        }
    }

    @Test
    public void theNextItemIsAskedForAndCancelledAsTheHostAnswers() {
        Context context = RuntimeEnvironment.getApplication();
        AdImpressionTest.hostAuthority(context);
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("com.briridor.virtuososdk.background.manager.impl", Host.class.getName());
        CommonUtil.setApplicationContext(context);
        String authority = CommonUtil.getAuthority(context);
        Robolectric.setupContentProvider(VirtuosoContentProvider.class, authority);

        VirtuosoPlaylistManager playlists = new VirtuosoPlaylistManager(context, authority, null, fake(IVirtuosoClock.class));
        playlists.setAssetManager(fake(IInternalAssetManager.class));
        playlists.create(new PlaylistConfigBuilder().withName("series").requirePlayback(true).build(), Arrays.asList("e1", "e2", "e3"));

        // e1 downloaded, played, then deleted: its rows become pending.
        playlists.processAssetDownloadComplete("e1", 100);
        playlists.setPlaybackDate("e1", 200000);
        playlists.processDeletedAsset("e1", true, 200, false);
        playlists.processPendingItems();

        assertEquals(Arrays.asList("e2"), asked);
        assertEquals(Common.PlaylistItemStatus.AUTODOWNLOAD_CANCELLED.ordinal(), itemState(context, authority, "e2"));
        assertEquals(Common.PlaylistItemStatus.UNINITIALIZED.ordinal(), itemState(context, authority, "e3"));
        assertEquals(Common.PlaylistStatus.AUTODOWNLOAD_CANCELLED, playlists.find("series").getStatus());
        assertFalse(playlists.find("series").getItems().get(0).isPending());
    }
}
