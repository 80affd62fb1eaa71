package com.briridor.virtuososdk.support.androidx.media318;

import com.briridor.virtuososdk.client.IAssetAccess;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloaded assets as the asset store hands them to a player: their playback URLs are the proxy's. (The
 * asset's own URL methods are behind the playback permission check, which needs a registered device.)
 */
final class TestAssets {
    private TestAssets() {}

    /** An asset answering the named methods with the given values (others: false, 0 or null); calls are recorded. */
    static ISegmentedAsset asset(List<String> calls, Object... answers) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < answers.length; i += 2) {
            values.put((String) answers[i], answers[i + 1]);
        }
        return (ISegmentedAsset) Proxy.newProxyInstance(TestAssets.class.getClassLoader(),
                new Class<?>[]{ISegmentedAsset.class}, (proxy, method, args) -> {
                    if (calls != null) {
                        calls.add(method.getName());
                    }
                    Object value = values.get(method.getName());
                    if (value != null || !method.getReturnType().isPrimitive()) {
                        return value;
                    }
                    return method.getReturnType() == boolean.class ? (Object) false : (Object) 0;
                });
    }

    /** Asset access over the given assets, by uuid. */
    static IAssetAccess access(ISegmentedAsset... assets) {
        Map<String, IIdentifier> byUuid = new HashMap<>();
        for (ISegmentedAsset a : assets) {
            byUuid.put(a.getUuid(), a);
        }
        return (IAssetAccess) Proxy.newProxyInstance(TestAssets.class.getClassLoader(),
                new Class<?>[]{IAssetAccess.class}, (proxy, method, args) ->
                        "get".equals(method.getName()) ? byUuid.get((String) args[0]) : null);
    }
}
