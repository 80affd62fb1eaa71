package com.briridor.virtuososdk.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Environment;

import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * One process holds one Application and starts the service once; each test has a new Application,
 * so what the last test's start left in static fields goes. The device has mounted storage, and the
 * proxy service answers a bind with a binder, as a running service would.
 */
public final class FreshProcess {
	private FreshProcess() {}

	public static void start(Application app) throws Exception {
		for (String setter : new String[]{"setDIContextComponent", "setDIAssetHelper"}) {
			for (Method m : CommonUtil.class.getDeclaredMethods()) {
				if (m.getName().equals(setter)) {
					m.setAccessible(true);
					m.invoke(null, (Object) null);
				}
			}
		}
		for (String field : new String[]{"hasStartedService", "HttpProxyService"}) {
			Field f = VirtuosoContentBox.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, f.getType() == boolean.class ? (Object) false : null);
		}
		// A process makes its providers on the main thread before any other thread runs; made later on
		// a thread that a former test left running, the registry's first query would wait on the provider
		// that thread is still making.
		// Such a thread may have begun making the work manager's provider already, in the gap after the
		// former test; its registry then waits on a query that needs the provider map that thread holds.
		// That wait ends on an interrupt, so the thread finishes the provider and this start goes on.
		Thread main = Thread.currentThread();
		Thread unblocker = new Thread(() -> {
			try {
				// blocked for a second on end: the map is held (each registry the provider makes waits so)
				for (int blocked = 0; ; ) {
					Thread.sleep(100);
					blocked = main.getState() == Thread.State.BLOCKED ? blocked + 1 : 0;
					if (blocked == 10) {
						blocked = 0;
						Thread.getAllStackTraces().forEach((thread, frames) -> {
							for (StackTraceElement frame : frames) {
								if (frame.getClassName().equals(RegistryInstance.class.getName()) && frame.getMethodName().equals("<init>")) {
									thread.interrupt();
								}
							}
						});
					}
				}
			} catch (InterruptedException e) {
				// the providers are made
			}
		});
		unblocker.start();
		for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			app.getContentResolver().acquireContentProviderClient(provider.authority).close();
		}
		unblocker.interrupt();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, VirtuosoClientHTTPService.class), new Binder());
	}

	/**
	 * A start of the service, settled: the threads it begins (its check for assets a former process
	 * left unparsed among them) end before the host goes on, as on a device where the service is up
	 * before an asset is added; a check that ran late would parse the host's new asset a second time.
	 */
	public static <T> T settled(Callable<T> start) throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		T started = start.call();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getClass() == Thread.class && t.getName().startsWith("Thread-")) {
				t.join(10_000);
			}
		}
		return started;
	}
}
