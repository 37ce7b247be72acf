package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.MxpLogger;
import com.solvador.report.MXPReportHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void reportsArePostedToTheDestinationWhenReportingIsOn() throws Exception {
        // The reportable check is answered with "DEBUG" and every post with "ok". Three requests
        // are expected: the check, then one post per report.
        LocalServer reports = new LocalServer(request -> LocalServer.Reply.of(200, request.path.endsWith("reportable.rest") ? "DEBUG" : "ok"));
        try {
            // These are static, so they stay set for the rest of the process.
            MxpBaseProperties.runtimeReport = true;
            MxpBaseProperties.exceptionReport = true;
            MxpBaseProperties.destination = reports.url("/mxp");
            AppHarness.start();
            long end = System.currentTimeMillis() + 10000;
            // Reports are only sent once the reportable check has been answered.
            while (!MXPReportHandler.reportAvailable && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }

            MxpLogger.getInstance().error("runtime problem");
            MXPReportHandler.getInstance().report(new IllegalStateException("broken"));
            while (reports.requests.size() < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }

            assertEquals("/mxp/reportable.rest", reports.requests.get(0).path);
            assertEquals("com.lge.gscs", new JSONObject(reports.requests.get(0).text()).getString("appId"));
            // The two reports may arrive in either order, so their texts are joined before
            // searching.
            String posted = reports.requests.get(1).text() + reports.requests.get(2).text();
            assertTrue(posted.contains("runtime problem"));
            assertTrue(posted.contains("[Exception] java.lang.IllegalStateException: broken"));
        } finally {
            reports.close();
        }
    }
}
