package com.briridor.virtuososdk.backplane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.briridor.stubs.backplane.BackplaneStandIn;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadsRemoved;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.VirtuosoClock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The backplane requests against the stand-in on loopback. Licence-gated steps are called directly;
 * the stand-in issues no licence, so the licence check fails as with none.
 */
@RunWith(RobolectricTestRunner.class)
public class BackplaneRequestsTest {

    private static final String PUBLIC_KEY = "public-key-of-the-test-host";
    private static final String PRIVATE_KEY = "private-key-of-the-test-host";

    private BackplaneStandIn server;
    private Application app;
    private IInternalBackplaneSettings settings;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        server = new BackplaneStandIn(PUBLIC_KEY, PRIVATE_KEY).start();
        app = RuntimeEnvironment.getApplication();
        // Set before the helper is used; the settings, clock and event instances used below all
        // come from CommonUtil's helper.
        CommonUtil.setApplicationContext(app);
        settings = CommonUtil.getDIAssetHelper().getBackplaneSettings();
        settings.setURL(new URL(server.url())).setPublicKey(PUBLIC_KEY).setPrivateKey(PRIVATE_KEY)
                .setUserId("user-1").save();
        deviceId = settings.getDeviceId();
        // The helper's clock is cast to VirtuosoClock because that is the type the heartbeat's
        // execute is handed here.
        VirtuosoClock clock = (VirtuosoClock) CommonUtil.getDIAssetHelper().getClock();
        // the clock trusts the stand-in's Date header, as it does when its time hosts don't answer
        assertTrue(new HeartbeatRequest().execute(clock));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Walks the captured broadcasts newest first and matches on the end of the action, so callers
     * can pass a full action or only its suffix; it returns the newest match's extras, or null
     * when nothing matched.
     */
    private Bundle lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i).getAction().endsWith(action))
                return sent.get(i).getExtras();
        return null;
    }

    /**
     * A first argument of true registers; the device test passes false to remove the device again.
     */
    private void register() {
        assertTrue(Request.isSuccess(new RegisterRequest(true, false).executeToJson(app, new Bundle())));
    }

    @Test
    public void registerIsSignedAndTheLicenceCheckThenFailsAsWithNoLicence() throws Exception {
        register();
        BackplaneStandIn.Seen seen = server.last("client/register");
        assertTrue(seen.signatureValid);
        assertEquals(deviceId, seen.body.getJSONObject("request_header").getString("device_id"));
        Bundle reg = lastBroadcast("virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE");
        assertFalse(reg.getBoolean("did_fail"));
        assertEquals(2, reg.getInt("backplane_callback_type"));

        new SyncRequest(CommonUtil.getDIAssetHelper().getEventInstance()).executeToJson(app, new Bundle());
        Bundle sync = lastBroadcast("virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE");
        assertTrue(sync.getBoolean("did_fail"));
        assertEquals(5, sync.getInt("failure_reason_code"));
        assertEquals(4 /* LICENSE_NO_LICENSE */, sync.getInt("license_failure_reason"));
        assertTrue(android.text.TextUtils.isEmpty(settings.getLicenseKey()));
    }

    @Test
    public void aWrongPrivateKeyIsRefusedWithTheUnauthorisedCode() {
        settings.setPrivateKey("not-the-key").save();
        JSONObject rsp = new RegisterRequest(true, false).executeToJson(app, new Bundle());
        assertFalse(server.last("client/register").signatureValid);
        assertEquals(-3, Request.getResponseCode(rsp));
        assertTrue(lastBroadcast("virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE").getBoolean("did_fail"));
    }

    @Test
    public void syncStoresTheLimitsAndPassesOnRemoteWipeAndDeletes() {
        register();
        // Each limit key lands in one setting, as the assertions trace: mda 7 to downloads per
        // account, mad 3 to per asset, ead 3600 to expiry after download, moff 86400 to max
        // offline.
        server.state().limit("mda", 7).limit("mad", 3).limit("ead", 3600).limit("moff", 86400);
        server.state().deleteAsset(deviceId, "asset-9");
        SyncRequest sync = new SyncRequest(CommonUtil.getDIAssetHelper().getEventInstance());
        JSONObject rsp = sync.executeToJson(app, new Bundle());
        // The limits are read back only after commit has been handed the sync's response and the
        // settings' authority.
        sync.commit(app, settings.authority(), rsp);
        assertEquals(7, settings.getMaxDownloadsPerAccount());
        assertEquals(3, settings.getMaxDownloadsPerAsset());
        assertEquals(3600, settings.getExpiryAfterDownload());
        assertEquals(86400, settings.getMaxOffline());
        // Only the suffix of the sync action is passed here, which lastBroadcast's endsWith match
        // allows.
        assertEquals(Arrays.asList("asset-9"),
                Arrays.asList(lastBroadcast("BACKPLANE_SYNC_COMPLETE").getStringArray("delete_asset_arr")));

        // The wipe is set after the first sync, so only the second sync's response carries it.
        server.state().remoteWipe(deviceId);
        new SyncRequest(CommonUtil.getDIAssetHelper().getEventInstance()).executeToJson(app, new Bundle());
        assertNotNull(lastBroadcast("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE"));
    }

    @Test
    public void eventsAreUploadedAndTheAcknowledgedOnesRemoved() {
        register();
        IEventInstance events = CommonUtil.getDIAssetHelper().getEventInstance();
        events.addEvent((IVirtuosoEvent) InterfaceFactory.virtuosoEvent("play_start", "asset-1", "wifi"));
        events.addEvent((IVirtuosoEvent) InterfaceFactory.virtuosoEvent("custom_one"));
        assertTrue(Request.isSuccess(new LogEvents(events).executeToJson(app, new Bundle())));
        assertEquals(2, server.state().events.size());
        assertEquals("play_start", server.state().events.get(0).optString("event_name"));

        // After the sync that follows the upload, the local event store is empty.
        new SyncRequest(events).executeToJson(app, new Bundle());
        assertTrue(events.getEvents().isEmpty());
    }

    @Test
    public void eventsTheServerAcceptedAreNotSentAgain() {
        register();
        IEventInstance events = CommonUtil.getDIAssetHelper().getEventInstance();
        events.addEvent((IVirtuosoEvent) InterfaceFactory.virtuosoEvent("custom_one"));
        assertTrue(Request.isSuccess(new LogEvents(events).executeToJson(app, new Bundle())));
        // Counted after the first upload, so the second upload has to add exactly one event: the
        // one already accepted is not sent again.
        int sent = server.state().events.size();
        events.addEvent((IVirtuosoEvent) InterfaceFactory.virtuosoEvent("custom_two"));
        new LogEvents(events).executeToJson(app, new Bundle());
        assertEquals(sent + 1, server.state().events.size());
        assertEquals("custom_two", server.state().events.get(sent).optString("event_name"));
    }

    @Test
    public void devicesAreListedRenamedEnabledAndDeregistered() throws Exception {
        register();
        // Only this device is registered for user-1, so the list has one entry and it is marked as
        // the current device.
        IBackplaneDevice[] devices = DeviceRequest.devices(app, "user-1");
        assertEquals(1, devices.length);
        assertTrue(devices[0].isCurrentDevice());

        Bundle rename = new Bundle();
        rename.putString("nick_name", "Kitchen tablet");
        new DeviceRequest(DeviceRequest.RequestType.NICKNAME).executeToJson(app, rename);
        assertEquals("Kitchen tablet", settings.getDeviceNickname());

        Bundle disable = new Bundle();
        disable.putStringArrayList("devices_disabled", new ArrayList<>(Arrays.asList(deviceId)));
        new DeviceRequest(DeviceRequest.RequestType.ENABLEMENT).executeToJson(app, disable);
        assertFalse(server.state().device(deviceId).downloadEnabled);

        // An unknown id makes deregistration fail, and the failure shows up in the broadcast's
        // did_fail flag.
        new DeregisterDeviceRequest("no-such-device").executeToJson(app, new Bundle());
        assertTrue(lastBroadcast("ACTION_BACKPLANE_DEVICE_UNREGISTERED").getBoolean("did_fail"));

        assertTrue(Request.isSuccess(new RegisterRequest(false, false).executeToJson(app, new Bundle())));
        assertNull(server.state().device(deviceId));
    }

    @Test
    public void downloadPermissionIsGrantedThenDeniedAndTheReportsAreAccepted() {
        register();
        // A copy limit of 1: the first uuid takes the only copy, so a second uuid for the same
        // asset is denied with -64, and the denial reports the limit of 1.
        server.state().limit("mca", 1);
        DownloadStartPermissionRequest first = new DownloadStartPermissionRequest("asset-1", "uuid-1", null);
        first.executeToJson(app, new Bundle());
        assertTrue(first.downloadPermitted());
        assertTrue(first.getAssetPermission().isPermitted());

        DownloadStartPermissionRequest second = new DownloadStartPermissionRequest("asset-1", "uuid-2", null);
        second.executeToJson(app, new Bundle());
        assertFalse(second.downloadPermitted());
        assertEquals(-64, second.getPermissionResponseCode());
        IAssetPermission denied = second.getAssetPermission();
        assertTrue(denied.isDenied());
        assertEquals(1, denied.getResponseMaxAssetCopies());

        DownloadEndPermissionRequest end = new DownloadEndPermissionRequest("asset-1", "uuid-1", "complete");
        end.executeToJson(app, new Bundle());
        assertTrue(end.requestSuccessful());
        // The end reason is sent upper-cased, so "complete" arrives as COMPLETE.
        assertEquals("COMPLETE", server.state().downloadEnds.get(0).optString("reason"));

        ContentValues row = new ContentValues();
        row.put("assetId", "asset-1");
        row.put("uuid", "uuid-1");
        app.getContentResolver().insert(OutstandingDownloadsRemoved.Columns.CONTENT_URI(settings.authority()), row);
        new DownloadsRemovedRequest().executeToJson(app, new Bundle());
        assertEquals(1, server.state().downloadsRemoved.size());
        try (Cursor c = app.getContentResolver().query(
                OutstandingDownloadsRemoved.Columns.CONTENT_URI(settings.authority()), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void subscribeListAndUnsubscribe() throws Exception {
        register();
        Bundle rules = new Bundle();
        rules.putInt(SubscribeRequest.MAX_ASSETS, 2);
        assertTrue(Request.isSuccess(new SubscribeRequest("feed-1").executeToJson(app, rules)));
        new SubscriptionsRequest().executeToJson(app, new Bundle());
        // The subscriptions broadcast carries the list as a JSON array string in its uuid extra.
        assertEquals("[\"feed-1\"]", lastBroadcast("virtuoso.intent.action._SUBSCRIPTIONS").getString("uuid"));

        new UnsubscribeRequest("feed-1").executeToJson(app, new Bundle());
        assertFalse(lastBroadcast("SUBSCRIPTIONS_UNSUBSCRIBE").getBoolean("did_fail"));
        // A second unsubscribe from the same feed fails, since it is no longer subscribed.
        new UnsubscribeRequest("feed-1").executeToJson(app, new Bundle());
        assertTrue(lastBroadcast("SUBSCRIPTIONS_UNSUBSCRIBE").getBoolean("did_fail"));
    }
}
