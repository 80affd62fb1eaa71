package com.briridor.virtuososdk.dagger;

import dagger.Module;

/**
 * Assets are built by the component itself (DaggerVirtuosoContextComponent.getAssets), so this
 * module binds nothing.
 */
@Module
public abstract class AssetsModule {
}
