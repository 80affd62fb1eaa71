/*
 * Checks that initVersionInfo fills the static version fields of VirtuosoSDK from the library's
 * resources.
 */
package com.briridor;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VirtuosoSDKTest {

	@Test
	public void versionInfoComesFromTheLibraryResources() {
		// Must run before the fields are read, since the assertions expect the values it loads.
		VirtuosoSDK.initVersionInfo(RuntimeEnvironment.getApplication());
		assertEquals("1.5.11", VirtuosoSDK.VERSION);
		assertEquals(12013, VirtuosoSDK.CODE);
		assertEquals("1.5.11", VirtuosoSDK.FULL_VERSION);
		assertEquals("12013", VirtuosoSDK.BUILD_VERSION);
		assertEquals("unknown", VirtuosoSDK.BUILD_DATE);
		assertEquals("release", VirtuosoSDK.COMMENT);
	}
}
