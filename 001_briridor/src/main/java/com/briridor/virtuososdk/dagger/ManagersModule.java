/*
 * Tells Dagger which concrete class satisfies each internal manager interface, so consumers depend
 * only on the interface while the component supplies the implementation.
 */
package com.briridor.virtuososdk.dagger;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoAdManager;
import com.briridor.virtuososdk.internal.impl.InternalAdsParserManager;
import com.briridor.virtuososdk.internal.impl.ParsingServiceManager;
import com.briridor.virtuososdk.internal.impl.SyncManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdParserManager;
import com.briridor.virtuososdk.internal.interfaces.IParsingManager;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.internal.interfaces.ISyncManager;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.manager.ParsingManager;
import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;
import com.briridor.virtuososdk.manifestparsing.ManifestParseManager;
import com.briridor.virtuososdk.autodownload.VirtuosoPlaylistManager;

import dagger.Binds;
import dagger.Module;

import javax.inject.Singleton;

/**
 * Binds the playlist, parsing, manifest parsing and ads manager implementations
 * to their interfaces.
 */
@Module
public abstract class ManagersModule {
    @Singleton
    @Binds
    public abstract IInternalPlaylistManager bindIPlaylistManager(VirtuosoPlaylistManager p);

    @Singleton
    @Binds
    public abstract IParsingServiceManager bindIParsingServiceManager(ParsingServiceManager p);

    @Singleton
    @Binds
    public abstract IManifestParseManager bindIManifestParseManager(ManifestParseManager p);

    @Singleton
    @Binds
    public abstract IEngVAdManager bindAdManager(VirtuosoAdManager p);

    @Singleton
    @Binds
    public abstract IEngVAdParserManager bindAdParserManager(InternalAdsParserManager p);

    @Singleton
    @Binds
    public abstract IParsingManager bindIParsingManager(ParsingManager p);

    /**
     * Because the binding is scoped, repeated requests for ISyncManager within one component yield
     * the same object rather than a new SyncManager each time.
     */
    @Singleton
    @Binds
    public abstract ISyncManager bindISyncManager(SyncManager p);
}
