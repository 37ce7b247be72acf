/*
 * Tests of error and log reporting. One test posts reports to a LocalServer; one sends a crash to
 * the earlier uncaught-exception handler when reporting is off; one starts the log file handlers
 * when there is no external storage. Reporting is switched by setting MxpBaseProperties' static
 * fields directly, so they are set before the app or handler under test is built.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogFileHandler;
import com.solvador.log.LogTransactionHandler;
import com.solvador.log.MxpLogger;
import com.solvador.report.MXPReportHandler;
import com.solvador.report.ReportingExceptionHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void reportsArePostedToTheDestinationWhenReportingIsOn() throws Exception {
        // The fake server answers 200 with "DEBUG" for paths ending in reportable.rest and "ok"
        // for every other path.
        LocalServer reports = new LocalServer(request -> LocalServer.Reply.of(200, request.path.endsWith("reportable.rest") ? "DEBUG" : "ok"));
        try {
            MxpBaseProperties.runtimeReport = true;
            MxpBaseProperties.exceptionReport = true;
            MxpBaseProperties.destination = reports.url("/mxp");
            AppHarness.start();
            // One 10-second deadline is shared by both waits below.
            long end = System.currentTimeMillis() + 10000;
            // Polls every 10 ms until MXPReportHandler says reporting is available or the deadline
            // passes.
            while (!MXPReportHandler.reportAvailable && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }

            MxpLogger.getInstance().error("runtime problem");
            MXPReportHandler.getInstance().report(new IllegalStateException("broken"));
            // Three requests are expected: the reportable check first, then the runtime error and
            // the exception.
            while (reports.requests.size() < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }

            // The first request is the check against the destination's path with reportable.rest
            // added.
            assertEquals("/mxp/reportable.rest", reports.requests.get(0).path);
            assertEquals("com.lge.gscs", new JSONObject(reports.requests.get(0).text()).getString("appId"));
            // The two reports are joined before the checks, so either order of arrival passes.
            String posted = reports.requests.get(1).text() + reports.requests.get(2).text();
            assertTrue(posted.contains("runtime problem"));
            assertTrue(posted.contains("[Exception] java.lang.IllegalStateException: broken"));
        } finally {
            // The server is closed even when an assertion fails.
            reports.close();
        }
    }

    @Test
    public void aCrashReachesTheEarlierHandlerWhenReportingIsOff() {
        MxpBaseProperties.exceptionReport = false;
        List<Throwable> crashes = new ArrayList<>();
        // The earlier handler is a lambda that records what it gets. With exceptionReport off, the
        // very same throwable must reach it.
        ReportingExceptionHandler handler = new ReportingExceptionHandler((t, e) -> crashes.add(e), RuntimeEnvironment.getApplication());

        IllegalStateException crash = new IllegalStateException("crash");
        handler.uncaughtException(Thread.currentThread(), crash);

        assertEquals(crash, crashes.get(0));
    }

    @Test
    public void logFilesStartWithoutExternalStorage() {
        // A context whose getExternalFilesDir returns null stands for storage that is not mounted.
        // Both handlers must still report a successful init.
        ContextWrapper unmounted = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        LogFileHandler file = new LogFileHandler();
        file.setContext(unmounted);
        LogTransactionHandler transaction = new LogTransactionHandler();
        transaction.setContext(unmounted);

        assertTrue(file.onLogInit());
        assertTrue(transaction.onLogInit());
    }
}
