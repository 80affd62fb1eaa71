package com.briridor.virtuososdk.database.impl.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The background work host: an update on one of its URIs schedules the worker the code names.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtuosoWorkManagerInitializerTest {

	private static final String AUTHORITY = "com.briridor.virtuososdk.VirtuosoWorkManager";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// WorkManager is one per process and each test has a new Application: each test gets its own,
		// on an in-memory database, as work-testing's helper sets it up.
		Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
		Robolectric.setupContentProvider(VirtuosoWorkManagerInitializer.class, AUTHORITY);
	}

	@Test
	public void expiryRunNowSchedulesTheExpiryWorker() throws Exception {
		ContentValues values = new ContentValues();
		values.put(WorkManagerTasks.RUN_NOW_KEY, true);
		int result = app.getContentResolver().update(Uri.parse("content://" + AUTHORITY + "/expiry"), values, null, null);
		assertEquals(1, result);

		List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("expiry_work").get();
		assertEquals(1, work.size());
		assertTrue(work.get(0).getTags().contains("com.briridor.virtuososdk.manager.ExpiryWorker"));
	}

	@Test
	public void unknownPathSchedulesNothing() throws Exception {
		int result = app.getContentResolver().update(Uri.parse("content://" + AUTHORITY + "/nothing"), new ContentValues(), null, null);
		assertEquals(0, result);
	}
}
