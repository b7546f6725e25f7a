/*
 * Checks that CrashHandler becomes the default uncaught exception handler, writes one crash file
 * with the thread name and stack trace into the app's files directory, and then passes the
 * throwable on to the handler that was installed before it.
 */
package com.caltevo.haieryl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void uncaughtExceptionIsWrittenToAFileThenHandedOn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Throwable[] handedOn = new Throwable[1];
		// This recording handler is what CrashHandler should find as the previous handler and
		// forward to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		try {
			CrashHandler.getInstance().init(app);
			CrashHandler.getInstance().init(app); // a second start must not take itself for the previous handler
			assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("boom");
			}, "worker");
			worker.start();
			worker.join();
			assertEquals("boom", handedOn[0].getMessage());
			File[] logs = app.getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
			// Exactly one crash- file, even though init ran twice.
			assertEquals(1, logs.length);
			String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
			assertTrue(log, log.startsWith("Thread: worker"));
			assertTrue(log, log.contains("java.lang.IllegalStateException: boom"));
			assertTrue(log, log.contains("at " + CrashHandlerTest.class.getName()));
		} finally {
			// Clears the default and initialises again, so CrashHandler is left installed with no
			// previous handler for later tests in the same JVM.
			Thread.setDefaultUncaughtExceptionHandler(null);
			CrashHandler.getInstance().init(app);
		}
	}
}
