package com.briridor.virtuososdk.dagger;

import android.content.Context;

import com.briridor.virtuososdk.utility.CommonUtil;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Dagger module providing the application context and the client authority.
 * The authority is looked up once, on first request, and then cached.
 */
@Module
public class ContextModule {

    /**
     * Filled lazily by provideAppAuthority. Null means the lookup has not yet produced a value.
     */
    private String authority = null;
    private Context applicationContext = null;

    /**
     * Constructor.
     * @param applicationContext application context
     */
    public ContextModule(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Provides @Singleton
    @Named("ApplicationContext")
    Context provideApplicationContext()
    {
        return this.applicationContext;
    }

    @Provides @Singleton
    @Named("AppAuthority")
    String provideAppAuthority()
    {
        // A null result is not cached, so the lookup runs again on the next call.
        if (this.authority == null) {
            this.authority = CommonUtil.getAuthority(provideApplicationContext());
        }
        return this.authority;
    }
}
