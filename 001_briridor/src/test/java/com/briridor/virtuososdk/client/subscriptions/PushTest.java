package com.briridor.virtuososdk.client.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.briridor.stubs.backplane.BackplaneStandIn;
import com.briridor.virtuososdk.backplane.HeartbeatRequest;
import com.briridor.virtuososdk.backplane.RegisterRequest;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.VirtuosoClock;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.List;

/**
 * Push: an FCM and an ADM message, each delivered to what the host's manifest declares, lead to the
 * sync broadcast to the app's service starter; a new token is registered with the backplane stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private BackplaneStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new BackplaneStandIn("push-public", "push-private").start();
        app = RuntimeEnvironment.getApplication();
        CommonUtil.setApplicationContext(app);
        IInternalBackplaneSettings settings = CommonUtil.getDIAssetHelper().getBackplaneSettings();
        settings.setURL(new URL(server.url())).setPublicKey("push-public").setPrivateKey("push-private").save();
        // Heartbeat first, then registration, using the clock the DI helper hands out.
        new HeartbeatRequest().execute((VirtuosoClock) CommonUtil.getDIAssetHelper().getClock());
        new RegisterRequest(true, false).executeToJson(app, new Bundle());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The service the host's manifest declares for FCM's MESSAGING_EVENT, as FCM finds it. */
    private FirebaseMessagingService fcmService() throws Exception {
        // Resolves the service the way FCM does: services in this package that answer
        // MESSAGING_EVENT. Exactly one must be declared; its class is loaded by name, built by
        // Robolectric and cast to FirebaseMessagingService.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(1, found.size());
        return (FirebaseMessagingService) Robolectric.buildService(
                Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class)).get();
    }

    /**
     * Scans the recorded broadcasts from newest to oldest, so it returns the latest sync request,
     * or null if none was sent.
     */
    private Intent lastSyncDevice() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE".equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    @Test
    public void fcmAndAdmMessagesAskTheServiceToSync() throws Exception {
        Bundle data = new Bundle();
        data.putString("analytics_sync", "1");
        data.putString("ignored", "x");
        // The message carries analytics_sync, which the sync intent must copy, and an unrelated
        // key that must not reach it.
        fcmService().onMessageReceived(new RemoteMessage(data));
        Intent fcm = lastSyncDevice();
        assertNotNull(fcm);
        // The broadcast is explicit: its component is the app's service starter class.
        assertEquals(CommonUtil.appsServiceStarterClass(app).getName(), fcm.getComponent().getClassName());
        assertEquals("google", fcm.getStringExtra("push_service_type"));
        assertEquals("1", fcm.getStringExtra("analytics_sync"));
        assertTrue(!fcm.hasExtra("ignored"));

        // as ADM sends it: to the receiver the manifest declares for the host's package
        Intent adm = new Intent(ADMMessageReceiver.ACTION_RECEIVE).addCategory(app.getPackageName());
        adm.putExtra("subscription_sync", "1");
        // The broadcast is delivered through the manifest-declared receiver; idling the main
        // looper runs it before the recorded broadcasts are read.
        app.sendBroadcast(adm);
        shadowOf(Looper.getMainLooper()).idle();
        // The ADM request is newer than the FCM one, so lastSyncDevice now returns it.
        Intent sent = lastSyncDevice();
        assertEquals("amazon", sent.getStringExtra("push_service_type"));
        assertEquals("1", sent.getStringExtra("subscription_sync"));
    }

    @Test
    public void aNewTokenIsRegisteredWithTheBackplane() throws Exception {
        fcmService().onNewToken("token-1");
        long until = System.currentTimeMillis() + 10000;
        while (server.last("client/registerPush") == null && System.currentTimeMillis() < until)
            Thread.sleep(20);
        BackplaneStandIn.Seen seen = server.last("client/registerPush");
        assertTrue(seen.signatureValid);
        JSONObject push = seen.body.getJSONObject("push_registration");
        assertEquals("token-1", push.getString("token"));
        assertEquals("token-1", server.state().device(
                seen.body.getJSONObject("request_header").getString("device_id")).pushToken);
    }
}
