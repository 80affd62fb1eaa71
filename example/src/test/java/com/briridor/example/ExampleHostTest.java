package com.briridor.example;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example host under Robolectric: create, resume (startup and the reads), pause. Each
 * call's result is printed (surefire keeps it in target/surefire-reports/*-output.txt). The backplane URL comes from -Dbackplane.url, else the activity's
 * loopback default.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostTest {

	@Test
	public void hostRunsTheLibrary() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
		String url = System.getProperty("backplane.url");
		if (url != null) {
			intent.putExtra(ExampleActivity.EXTRA_BACKPLANE_URL, url);
		}
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
		controller.pause();
		ExampleActivity activity = controller.get();
		assertTrue(activity.lines.get(activity.lines.size() - 1).startsWith("onPause()"));
	}
}
