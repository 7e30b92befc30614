/*
 * Checks that the first service start copies the core files into the app's data directory and that
 * a second start leaves them alone. Both files are backdated, so a copy on the second start would
 * show up as a changed modification time.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service's start: the core files are copied on the first start and kept on the next. */
@RunWith(RobolectricTestRunner.class)
public class ImeStartTest {
	@Test
	public void coreFilesAreCopiedOnceOnly() {
		Context app = RuntimeEnvironment.getApplication();
		assertFalse(Manager.isCoreFilesExist(app));
		new ImeHarness();
		assertTrue(Manager.isCoreFilesExist(app));
		File dict = new File(app.getApplicationInfo().dataDir, "ppb5zy.bin");
		File hwr = new File(app.getApplicationInfo().dataDir, "ppenbig.bin");
		// 1000000 ms after the epoch is long before any write made during the test, so a rewrite
		// would replace it with the current time.
		dict.setLastModified(1000000);
		hwr.setLastModified(1000000);
		new ImeHarness();
		assertEquals(1000000, dict.lastModified());
		assertEquals(1000000, hwr.lastModified());
	}
}
