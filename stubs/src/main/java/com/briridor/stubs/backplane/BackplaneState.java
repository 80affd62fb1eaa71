/*
 * STAND-IN, not the real service: the in-memory state of the backplane stand-in (BackplaneStandIn) and
 * its answer to each endpoint, made from the request's fields and this state: accounts, their devices,
 * download counts per asset, subscriptions, the catalog, events and reports received. Limits, remote
 * wipes, asset deletes and catalog items are set by whoever started the stand-in. It issues no licence:
 * sync answers carry no license_key or license_signature.
 */
package com.briridor.stubs.backplane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackplaneState {

    /** Denials of checkPermissionPreDownloadStart, as the library reads them. */
    public static final int DENY_ACCOUNT_MAX = -61;
    public static final int DENY_ASSET_MAX = -62;
    public static final int DENY_DEVICE_DISABLED = -63;
    public static final int DENY_COPIES_MAX = -64;

    public static final class Device {
        public final String id;
        public String externalId = "";
        public String nickName = "";
        public boolean downloadEnabled = true;
        public String model = "";
        public String protocol = "";
        public String clientVersion = "";
        public String version = "";
        public long lastSync;
        public long lastModified;
        public String pushService = "";
        public String pushToken = "";
        public boolean remoteWipe;
        public final List<String> deleteAssets = new ArrayList<>();
        public final Set<String> currentAssets = new LinkedHashSet<>();
        public final Map<String, JSONObject> subscriptions = new LinkedHashMap<>();
        public long lastEventTimestamp = -1;

        Device(String id) {
            this.id = id;
        }

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("device_id", id);
            o.put("external_device_id", externalId);
            o.put("nick_name", nickName);
            o.put("download_enabled", downloadEnabled);
            o.put("device_model", model);
            o.put("protocol_version", protocol);
            o.put("client_version", clientVersion);
            o.put("device_version", version);
            o.put("last_sync_date", lastSync);
            o.put("last_modified", lastModified);
            o.put("push_token", pushToken);
            return o;
        }
    }

    /** Downloads of one asset on one device. */
    public static final class Counts {
        public int total;
        public int current;
        public int pending;
    }

    public static final class Account {
        public final Map<String, Device> devices = new LinkedHashMap<>();
        /** asset id to device id to counts */
        public final Map<String, Map<String, Counts>> downloads = new LinkedHashMap<>();
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Limits sent with each sync answer: ead, eap, mdd, moff, mpd, mda, mad, mca, rpq, usedMddQuota. */
    public final JSONObject limits = new JSONObject();
    /** Assets an outside policy denies, with the message sent (a positive response code). */
    public final Map<String, String> policyDenied = new LinkedHashMap<>();
    /** feed uuid to its content items */
    public final Map<String, List<JSONObject>> catalog = new LinkedHashMap<>();
    public final List<JSONObject> events = new ArrayList<>();
    public final List<JSONObject> downloadEnds = new ArrayList<>();
    public final List<JSONObject> downloadsRemoved = new ArrayList<>();
    public final List<JSONObject> assetsViewed = new ArrayList<>();

    // ---- set up by the starter --------------------------------------------------------------

    public synchronized BackplaneState limit(String key, Object value) {
        try {
            limits.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public synchronized Device device(String deviceId) {
        for (Account a : accounts.values()) {
            Device d = a.devices.get(deviceId);
            if (d != null)
                return d;
        }
        return null;
    }

    public synchronized void remoteWipe(String deviceId) {
        device(deviceId).remoteWipe = true;
    }

    public synchronized void deleteAsset(String deviceId, String assetId) {
        device(deviceId).deleteAssets.add(assetId);
    }

    /** Adds an item to a feed of the catalog; last_updated and created (ms) default to now. */
    public synchronized void addCatalogItem(String feedUuid, JSONObject item) {
        try {
            long now = System.currentTimeMillis();
            if (!item.has("last_updated"))
                item.put("last_updated", now);
            if (!item.has("created"))
                item.put("created", now);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        catalog.computeIfAbsent(feedUuid, k -> new ArrayList<>()).add(item);
    }

    // ---- answers ----------------------------------------------------------------------------

    synchronized JSONObject answer(String endpoint, JSONObject req) throws JSONException {
        JSONObject rh = req.getJSONObject("request_header");
        String deviceId = rh.optString("device_id", "");
        Account account = accounts.computeIfAbsent(rh.optString("user_id", ""), k -> new Account());
        Device device = account.devices.get(deviceId);

        if (endpoint.equals("Analytics/client/register"))
            return register(account, device, deviceId, rh, req);
        // validate checks the keys (the signature) before a first register: a new device passes
        if (device == null && endpoint.equals("Subscriptions/client/validate"))
            return ok();
        if (device == null)
            return BackplaneStandIn.header(BackplaneStandIn.CODE_UNREGISTERED, "device not registered");
        device.lastModified = System.currentTimeMillis() / 1000;

        switch (endpoint) {
            case "Subscriptions/client/validate":
                push(device, req);
                return ok();
            case "Analytics/client/sync":
                return sync(device, req);
            case "Analytics/client/logevents":
                return logEvents(device, req);
            case "Analytics/client/device":
                return deviceRequest(account, device, req);
            case "Analytics/client/deregisterDevice":
                return deregisterDevice(account, req);
            case "Subscriptions/client/registerPush":
                push(device, req);
                return ok();
            case "Subscriptions/client/unregisterPush":
                device.pushService = "";
                device.pushToken = "";
                return ok();
            case "Subscriptions/client/checkPermissionPreDownloadStart":
                return downloadStart(account, device, req);
            case "Subscriptions/client/checkPermissionOnDownloadComplete":
                return downloadEnd(account, device, req);
            case "Subscriptions/client/downloadsRemoved":
                return downloadsRemoved(account, device, req);
            case "Subscriptions/client/logAssetsViewed":
                JSONArray viewed = req.optJSONArray("completion_list");
                for (int i = 0; viewed != null && i < viewed.length(); i++)
                    assetsViewed.add(viewed.getJSONObject(i));
                return ok();
            case "Subscriptions/client/subscribe":
                return subscribe(device, req);
            case "Subscriptions/client/unsubscribe":
                if (device.subscriptions.remove(req.optString("feed")) == null)
                    return BackplaneStandIn.header(BackplaneStandIn.CODE_BAD_REQUEST, "not subscribed");
                return ok();
            case "Subscriptions/client/subscriptions": {
                JSONObject o = ok();
                o.put("subscriptions", new JSONArray(device.subscriptions.keySet()));
                return o;
            }
            case "Subscriptions/client/catalog":
                return catalog(device, req);
            default:
                return BackplaneStandIn.header(BackplaneStandIn.CODE_BAD_REQUEST, "unknown endpoint " + endpoint);
        }
    }

    private static JSONObject ok() {
        return BackplaneStandIn.header(0, "ok");
    }

    private JSONObject register(Account account, Device device, String deviceId, JSONObject rh, JSONObject req)
            throws JSONException {
        if (deviceId.isEmpty())
            return BackplaneStandIn.header(BackplaneStandIn.CODE_BAD_REQUEST, "no device_id");
        if ("deregister".equals(req.optString("action"))) {
            if (device == null)
                return BackplaneStandIn.header(BackplaneStandIn.CODE_UNREGISTERED, "device not registered");
            account.devices.remove(deviceId);
            return ok();
        }
        if (device == null) {
            device = new Device(deviceId);
            account.devices.put(deviceId, device);
        }
        device.externalId = rh.optString("external_device_id", "");
        device.model = rh.optString("device_model", "");
        device.protocol = rh.optString("protocol_version", "");
        device.clientVersion = rh.optString("client_version", "");
        device.version = rh.optString("device_version", "");
        device.lastModified = System.currentTimeMillis() / 1000;
        if (req.has("nick_name"))
            device.nickName = req.optString("nick_name");
        applyDownloadSettings(account, req.optJSONObject("download_settings"));
        push(device, req);
        JSONObject o = ok();
        o.put("device_information", device.toJson());
        return o;
    }

    private static void push(Device device, JSONObject req) {
        JSONObject push = req.optJSONObject("push_registration");
        if (push != null) {
            device.pushService = push.optString("service", "");
            device.pushToken = push.optString("token", "");
        }
    }

    private JSONObject sync(Device device, JSONObject req) throws JSONException {
        device.lastSync = System.currentTimeMillis() / 1000;
        JSONArray current = req.optJSONArray("current_assets");
        device.currentAssets.clear();
        for (int i = 0; current != null && i < current.length(); i++)
            device.currentAssets.add(current.getString(i));
        push(device, req);

        JSONObject o = ok();
        for (Iterator<String> it = limits.keys(); it.hasNext(); ) {
            String k = it.next();
            o.put(k, limits.get(k));
        }
        JSONObject info = device.toJson();
        if (device.remoteWipe) {
            // once: the wiped device asks again from a clean state
            o.put("remote_wipe", 1);
            device.remoteWipe = false;
        }
        o.put("device_information", info);
        if (!device.deleteAssets.isEmpty()) {
            o.put("delete_asset", new JSONArray(device.deleteAssets));
            device.deleteAssets.clear();
        }
        if (device.lastEventTimestamp >= 0)
            o.put("last_event_timestamp", device.lastEventTimestamp);
        return o;
    }

    private JSONObject logEvents(Device device, JSONObject req) throws JSONException {
        JSONArray arr = req.optJSONArray("events");
        if (arr == null)
            return BackplaneStandIn.header(BackplaneStandIn.CODE_BAD_REQUEST, "no events");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.getJSONObject(i);
            events.add(e);
            device.lastEventTimestamp = Math.max(device.lastEventTimestamp, e.optLong("timestamp", -1));
        }
        return ok();
    }

    private JSONObject deviceRequest(Account account, Device device, JSONObject req) throws JSONException {
        JSONObject o = ok();
        if (req.has("nick_name")) {
            device.nickName = req.optString("nick_name");
            o.put("device_information", device.toJson());
            return o;
        }
        if (req.has("download_settings"))
            applyDownloadSettings(account, req.optJSONObject("download_settings"));
        o.put("devices", devices(account));
        return o;
    }

    private static void applyDownloadSettings(Account account, JSONObject ds) throws JSONException {
        if (ds == null)
            return;
        JSONArray on = ds.optJSONArray("devices_enabled");
        JSONArray off = ds.optJSONArray("devices_disabled");
        for (int i = 0; on != null && i < on.length(); i++) {
            Device d = account.devices.get(on.getString(i));
            if (d != null)
                d.downloadEnabled = true;
        }
        for (int i = 0; off != null && i < off.length(); i++) {
            Device d = account.devices.get(off.getString(i));
            if (d != null)
                d.downloadEnabled = false;
        }
    }

    private static JSONArray devices(Account account) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Device d : account.devices.values())
            arr.put(d.toJson());
        return arr;
    }

    private JSONObject deregisterDevice(Account account, JSONObject req) throws JSONException {
        if (account.devices.remove(req.optString("device_id")) == null)
            return BackplaneStandIn.header(BackplaneStandIn.CODE_UNREGISTERED, "no such device");
        JSONObject o = ok();
        o.put("devices", devices(account));
        return o;
    }

    private int limit(String key, int dflt) {
        return limits.optInt(key, dflt);
    }

    private JSONObject downloadStart(Account account, Device device, JSONObject req) throws JSONException {
        String asset = req.optString("asset", "");
        if (asset.isEmpty())
            return BackplaneStandIn.header(BackplaneStandIn.CODE_BAD_REQUEST, "no asset");
        int accountMax = limit("mda", Integer.MAX_VALUE);
        int assetMax = req.has("asset_mad") ? req.getInt("asset_mad") : limit("mad", Integer.MAX_VALUE);
        int copiesMax = limit("mca", Integer.MAX_VALUE);

        Map<String, Counts> perDevice = account.downloads.computeIfAbsent(asset, k -> new LinkedHashMap<>());
        int accountTotal = 0;
        for (Map<String, Counts> m : account.downloads.values())
            for (Counts c : m.values())
                accountTotal += c.current + c.pending;
        int assetTotal = 0;
        int copies = 0;
        for (Counts c : perDevice.values()) {
            assetTotal += c.total;
            copies += c.current + c.pending;
        }

        int code = 0;
        String text = "permitted";
        if (policyDenied.containsKey(asset)) {
            code = 1;
            text = policyDenied.get(asset);
        } else if (!device.downloadEnabled) {
            code = DENY_DEVICE_DISABLED;
            text = "device not enabled for download";
        } else if (accountTotal >= accountMax) {
            code = DENY_ACCOUNT_MAX;
            text = "account download limit";
        } else if (assetTotal >= assetMax) {
            code = DENY_ASSET_MAX;
            text = "asset download limit";
        } else if (copies >= copiesMax) {
            code = DENY_COPIES_MAX;
            text = "asset copies limit";
        }
        if (code == 0) {
            Counts c = perDevice.computeIfAbsent(device.id, k -> new Counts());
            c.total++;
            c.pending++;
            accountTotal++;
            assetTotal++;
        }

        JSONObject o = BackplaneStandIn.header(code, text);
        o.put("download_allowed", code == 0);
        o.put("account_max", accountMax);
        o.put("asset_max", assetMax);
        o.put("copies_max", copiesMax);
        JSONObject acc = new JSONObject();
        acc.put("total_downloads", accountTotal);
        JSONArray accDl = new JSONArray();
        Map<String, Integer> byDevice = new LinkedHashMap<>();
        for (Map<String, Counts> m : account.downloads.values())
            for (Map.Entry<String, Counts> e : m.entrySet())
                byDevice.merge(e.getKey(), e.getValue().current + e.getValue().pending, Integer::sum);
        for (Map.Entry<String, Integer> e : byDevice.entrySet())
            accDl.put(new JSONObject().put("device", e.getKey()).put("total_downloads", e.getValue()));
        acc.put("downloads", accDl);
        o.put("account", acc);
        JSONObject as = new JSONObject();
        as.put("total_downloads", assetTotal);
        JSONArray asDl = new JSONArray();
        for (Map.Entry<String, Counts> e : perDevice.entrySet())
            asDl.put(new JSONObject().put("device", e.getKey()).put("total_downloads", e.getValue().total)
                    .put("current_downloads", e.getValue().current).put("pending_downloads", e.getValue().pending));
        as.put("downloads", asDl);
        o.put("asset", as);
        return o;
    }

    private JSONObject downloadEnd(Account account, Device device, JSONObject req) throws JSONException {
        JSONArray list = req.optJSONArray("completion_list");
        if (list == null)
            return BackplaneStandIn.header(BackplaneStandIn.CODE_BAD_REQUEST, "no completion_list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            downloadEnds.add(item);
            Counts c = counts(account, item.optString("asset"), device.id);
            if (c != null && c.pending > 0) {
                c.pending--;
                // a completed download holds a copy; any other end frees it
                if ("COMPLETE".equals(item.optString("reason")))
                    c.current++;
            }
        }
        return ok();
    }

    private JSONObject downloadsRemoved(Account account, Device device, JSONObject req) throws JSONException {
        JSONArray list = req.optJSONArray("assets");
        if (list == null)
            return BackplaneStandIn.header(BackplaneStandIn.CODE_BAD_REQUEST, "no assets");
        for (int i = 0; i < list.length(); i++) {
            downloadsRemoved.add(new JSONObject().put("asset", list.getString(i)).put("device", device.id));
            Counts c = counts(account, list.getString(i), device.id);
            if (c != null && c.current > 0)
                c.current--;
        }
        return ok();
    }

    private static Counts counts(Account account, String asset, String deviceId) {
        Map<String, Counts> m = account.downloads.get(asset);
        return m == null ? null : m.get(deviceId);
    }

    private JSONObject subscribe(Device device, JSONObject req) throws JSONException {
        String feed = req.optString("feed", "");
        if (feed.isEmpty())
            return BackplaneStandIn.header(BackplaneStandIn.CODE_BAD_REQUEST, "no feed");
        JSONObject rules = new JSONObject();
        for (String k : new String[]{"auto_delete", "sequential_download", "max_assets", "max_bitrate"})
            if (req.has(k))
                rules.put(k, req.get(k));
        device.subscriptions.put(feed, rules);
        return ok();
    }

    /**
     * Items whose last_updated (ms) is after the filter's since; with filter.subscribed only the
     * device's subscribed feeds. The answer's last_updated is the server time in ms.
     */
    private JSONObject catalog(Device device, JSONObject req) throws JSONException {
        JSONObject filter = req.optJSONObject("filter");
        boolean subscribedOnly = filter != null && filter.optBoolean("subscribed");
        long since = filter != null ? filter.optLong("since", 0) : 0;
        JSONObject o = ok();
        JSONObject rules = new JSONObject();
        JSONArray collections = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> feed : catalog.entrySet()) {
            JSONObject rule = device.subscriptions.get(feed.getKey());
            if (subscribedOnly && rule == null)
                continue;
            if (rule != null)
                rules.put(feed.getKey(), rule);
            JSONArray items = new JSONArray();
            for (JSONObject item : feed.getValue())
                if (item.optLong("last_updated") > since)
                    items.put(item);
            JSONObject c = new JSONObject();
            c.put("remoteUUID", feed.getKey());
            c.put("subscribable", true);
            c.put("contentItems", items);
            collections.put(c);
        }
        o.put("subscription_rules", rules);
        o.put("collections", collections);
        o.put("last_updated", System.currentTimeMillis());
        return o;
    }
}
