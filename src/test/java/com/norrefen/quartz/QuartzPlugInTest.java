/*
 * Boots src/main/webapp in an embedded Jetty server and checks, through the ServletContext
 * attribute under QuartzPlugIn.PLUGIN_KEY, that the plug-in stored itself there with a started
 * scheduler that holds the expected job and trigger.
 */
package com.norrefen.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.quartz.Scheduler;

/**
 * Starts src/main/webapp in an embedded Jetty, where Struts' ActionServlet loads the plug-in.
 */
public class QuartzPlugInTest {

    @Test
    public void actionServletStartsTheScheduleOfTheWebApplication() throws Exception {
        // Port 0 lets the operating system pick a free port, so runs never clash over a fixed one.
        Server server = new Server(0);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // The web application's class loader asks the test classpath first, so plug-in and Quartz
        // classes are not loaded twice.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        Scheduler scheduler = null;
        try {
            Object plugIn = context.getServletContext().getAttribute(QuartzPlugIn.PLUGIN_KEY);
            assertTrue(plugIn instanceof QuartzPlugIn);
            scheduler = ((QuartzPlugIn) plugIn).getScheduler();
            assertTrue(scheduler.isStarted());
            assertNotNull(scheduler.getJobDetail("dumbJob", "demoJobs"));
            assertEquals("dumbJob", scheduler.getTrigger("everyFiveSeconds", "demoTriggers").getJobName());
        } finally {
            server.stop();
            // The scheduler stays null when an assertion fails before it is fetched, so only a
            // scheduler actually obtained is shut down.
            if (scheduler != null) {
                scheduler.shutdown();
            }
        }
    }
}
