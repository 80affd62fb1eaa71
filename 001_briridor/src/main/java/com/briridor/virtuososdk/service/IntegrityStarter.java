/*
 * Runnable that, when run, builds an IntegrityManager from the service's application context,
 * authority, settings and registry and starts it, creating a fresh manager on each run.
 */
package com.briridor.virtuososdk.service;

import android.content.Context;

import com.briridor.virtuososdk.manager.IntegrityManager;

class IntegrityStarter implements Runnable {

    final VirtuosoService service;

    IntegrityStarter(VirtuosoService service) {
        this.service = service;
    }

    @Override
    public void run() {
            Context context = service.getApplicationContext();
            String authority = service.authority;
            IntegrityManager integrityManager = new IntegrityManager(context, authority, service.settings, service.registry);
            integrityManager.start();
    }
}
