/*
 * Runs SubscriptionsWorker through three passes against a BackplaneStandIn server: the seed, the
 * subscription sync and the queue scan. The test first sets up the host manifest, saves the
 * backplane URL and keys, sends a heartbeat, registers, and subscribes to one feed. It then runs
 * the worker with tag "seed", adds one catalog item, and runs with "subs" and then "queue". The
 * static lists offered and queued are written by the Host provider and read by the assertions.
 * Each step needs the state left by the one before, so their order matters.
 */
package com.briridor.virtuososdk.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.briridor.stubs.backplane.BackplaneStandIn;
import com.briridor.virtuososdk.backplane.HeartbeatRequest;
import com.briridor.virtuososdk.backplane.RegisterRequest;
import com.briridor.virtuososdk.backplane.SubscribeRequest;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IDASHManifestRenditionSelector;
import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.autodownload.IPlaylistAssetProvider;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.subscriptions.ISubscriptionsProvider;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IFeed;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.VirtuosoClock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The subscriptions seed, sync and queue-scan workers against the backplane stand-in's catalog: the
 * host's subscriptions provider (named by its background manager in the manifest meta-data) makes
 * the params of each feed item, the sync creates the asset as the feed's, the scan queues it.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsWorkerTest {

    /**
     * Asset ids the provider was asked to build params for, in call order.
     */
    static final List<String> offered = new ArrayList<>();
    /**
     * Identifiers the provider saw in willAddAssetToQueue, in call order.
     */
    static final List<IIdentifier> queued = new ArrayList<>();

    /** The host's background manager and its subscriptions provider. */
    public static class Host implements IBackgroundProcessingManager {
        @Override public IManifestParserObserver getManifestParserObserver() { return null; }
        @Override public IDASHManifestRenditionSelector getDASHManifestRenditionSelector() { return null; }
        @Override public IHLSManifestRenditionSelector getHLSManifestRenditionSelector() { return null; }
        @Override public IClientSideAdsParserProvider getClientSideAdsParserProvider() { return null; }
        @Override public IPlaylistAssetProvider getPlaylistProvider() { return null; }
        @Override public IPrepareURLObserver getSegmentPrepareObserver() { return null; }
        @Override public ISubscriptionsProvider getSubscriptionsProvider() {
            return new ISubscriptionsProvider() {
                // Keeps the new feed as it is and ignores the previous one.
                @Override public IFeed processSubscriptionsFeed(IFeed newFeed, IFeed previousFeed) { return newFeed; }
                // Builds HLS params from the item's downloadURL metadata. addToQueue(false) leaves
                // the asset out of the queue, which the test checks is still filled by the later
                // queue run.
                @Override public AssetParams getAssetParamsForSubscription(String assetId, Map<String, Object> data) {
                    offered.add(assetId);
                    try {
                        return new HLSAssetBuilder().assetId(assetId)
                                .manifestUrl(new URL((String) data.get("downloadURL"))).addToQueue(false).build();
                    } catch (Exception e) {
                        // A bad URL is wrapped in an unchecked exception, because this method
                        // declares no checked exceptions.
                        throw new IllegalStateException(e);
                    }
                }
                @Override public IIdentifier willAddAssetToQueue(IIdentifier asset) {
                    // Returning the same identifier means the asset is queued unchanged.
                    queued.add(asset);
                    return asset;
                }
            };
        }
    }

    private BackplaneStandIn server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds WorkerParameters by hand: a random id, empty input data, the tag that picks the
     * worker's task, and Runnable::run as the executor so that work runs on the calling thread.
     * doWork is then called directly and its result returned.
     */
    private static ListenableWorker.Result run(Application app, String tag) {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.singletonList(tag),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        return new SubscriptionsWorker(app, params).doWork();
    }

    @Test
    public void seedSyncAndScanCreateAndQueueTheFeedsAssets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the host's manifest: subscriptions on, its background manager named
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        // Turns subscriptions on in the host manifest meta-data.
        meta.putBoolean(SubscriptionsManager.SUBSCRIPTIONS_ENABLED_FLAG, true);
        // The host's background manager is named by class name, so Host is what supplies the
        // subscriptions provider.
        meta.putString("com.briridor.virtuososdk.background.manager.impl", Host.class.getName());

        // The server's public and private keys are the same ones saved into the settings below.
        server = new BackplaneStandIn("subs-public", "subs-private").start();
        CommonUtil.setApplicationContext(app);
        IInternalBackplaneSettings settings = CommonUtil.getDIAssetHelper().getBackplaneSettings();
        // The URL and keys are saved before the heartbeat and registration requests that follow.
        settings.setURL(new URL(server.url())).setPublicKey("subs-public").setPrivateKey("subs-private").save();
        new HeartbeatRequest().execute((VirtuosoClock) CommonUtil.getDIAssetHelper().getClock());
        new RegisterRequest(true, false).executeToJson(app, new Bundle());
        settings.setAuthenticated(); // as the service does on a successful registration
        Bundle rules = new Bundle();
        // The subscription is capped at two assets; only one catalog item is added, so the cap is
        // not reached.
        rules.putInt(SubscribeRequest.MAX_ASSETS, 2);
        new SubscribeRequest("feed-1").executeToJson(app, rules);

        // The seed run must call client/catalog on the server, which server.last confirms.
        assertEquals(ListenableWorker.Result.success(), run(app, "seed"));
        assertNotNull(server.last("client/catalog"));
        Thread.sleep(5); // the item is newer than the seeded catalog time
        // One catalog item, with remoteUUID ep-1 and its manifest under metadata.downloadURL,
        // which is the key the provider reads.
        server.state().addCatalogItem("feed-1", new JSONObject()
                .put("remoteUUID", "ep-1")
                .put("metadata", new JSONObject().put("downloadURL", "http://127.0.0.1:9/feed-1/ep-1.m3u8")));

        // The sync offers ep-1 to the provider exactly once.
        assertEquals(ListenableWorker.Result.success(), run(app, "subs"));
        assertEquals(Collections.singletonList("ep-1"), offered);
        IInternalAssetManager assets = CommonUtil.getDIAssetHelper().getAssetManager();
        // After the sync, the feed is no longer marked new.
        assertFalse(assets.getFeeds().get("feed-1").isNew());
        // Exactly one asset exists for ep-1. It carries the feed's uuid and is marked autoCreated.
        List<IIdentifier> made = assets.getByAssetId("ep-1");
        assertEquals(1, made.size());
        IEngVAsset asset = (IEngVAsset) made.get(0);
        assertEquals("feed-1", asset.feedUuid());
        assertTrue(asset.autoCreated());

        // The queue scan passes the asset through willAddAssetToQueue before the queue holds it,
        // so both counts are 1.
        assertEquals(ListenableWorker.Result.success(), run(app, "queue"));
        assertEquals(1, queued.size());
        assertEquals("ep-1", ((IAsset) queued.get(0)).getAssetId());
        assertEquals(1, assets.getQueue().size());
    }
}
