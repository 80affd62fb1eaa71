/*
 * Stand-in for androidx.work:work-multiprocess, which no registry here serves: only the members the
 * library calls. There is no second process here, so the work goes to the app's own WorkManager.
 */
package androidx.work.multiprocess;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public final class RemoteWorkManager {

	private final Context context;

	private RemoteWorkManager(Context context) {
		this.context = context;
	}

	public static RemoteWorkManager getInstance(Context context) {
		return new RemoteWorkManager(context.getApplicationContext());
	}

	public void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest work) {
		WorkManager.getInstance(context).enqueueUniqueWork(uniqueWorkName, policy, work);
	}
}
