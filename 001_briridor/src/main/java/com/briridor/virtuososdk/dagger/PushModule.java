/*
 * Binds IPushTokenManager to PushTokenManager without a scope annotation, so whether an instance
 * is reused depends on PushTokenManager's own binding.
 */
package com.briridor.virtuososdk.dagger;

import com.briridor.virtuososdk.internal.interfaces.subscriptions.IPushTokenManager;
import com.briridor.virtuososdk.subscriptions.PushTokenManager;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class PushModule {
    @Binds
    public abstract IPushTokenManager bindsPushTokenManager(PushTokenManager firebaseTokenManager);
}
