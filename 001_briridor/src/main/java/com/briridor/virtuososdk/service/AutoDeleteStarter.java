/*
 * Runnable that, each time it runs, builds a new AutoDeleteManager from the service's application
 * context, authority, server settings and settings, then starts it.
 */
package com.briridor.virtuososdk.service;

import android.content.Context;

import com.briridor.virtuososdk.manager.AutoDeleteManager;

class AutoDeleteStarter implements Runnable {

    final VirtuosoService service;

    AutoDeleteStarter(final VirtuosoService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Context appContext = service.getApplicationContext();
        new AutoDeleteManager(appContext,
                service.authority,
                service.serverSettings,
                service.settings)
                .start();
    }
}
