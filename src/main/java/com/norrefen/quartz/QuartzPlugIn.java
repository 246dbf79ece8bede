package com.norrefen.quartz;

import com.norrefen.struts.plugins.PlugInSupport;

import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;

/**
 * Struts PlugIn for integrating the Quartz Scheduler into a Web application.
 *
 * <b>Usage:</b> In your Struts configuration file, add the following lines:
 * <pre>
 *    &lt;plug-in className=&quot;com.norrefen.quartz.QuartzPlugIn&quot;&gt;
 *      &lt;set-property property=&quot;configURL&quot;
 *                    value=&quot;WEB-INF/quartz-config.xml&quot;/&gt;
 *    &lt;/plug-in&gt;
 * </pre>
 * @see PlugInSupport
 */
public class QuartzPlugIn extends PlugInSupport {

    /**
     * The name of the key under the which the QuartzPlugIn will be stored in the
     * ServletContext. This value is the same as the fully qualified class
     * name of PlugInSupport and is used to query the ServletContext for the
     * QuartzPlugIn instance. If you need to access the QuartzPlugIn instance
     * from your actions or other code, the following lines will do:
     * <pre>
     *   QuartzPlugIn plugIn = (QuartzPlugIn)servlet.getServletContext().
     *                           getAttribute(QuartzPlugIn.PLUGIN_KEY);
     * </pre>
     */
    public static final String PLUGIN_KEY = PlugInSupport.class.getName();

    /**
     * The Log to which logging calls will be generated.
     */
    protected static Log log = LogFactory.getLog(PlugInSupport.class);
    
    /** The scheduler built and started by this plugin
     */
    protected Scheduler scheduler;
    
    /**
     * Prepare the QuartzPlugIn to start quartz
     * @throws ServletException 
     */
    public void init() throws ServletException {

        log.info("Initializing QuartzPlugIn");

        Scheduler sched = null;
        try {

            // build scheduler 
            SchedulerBuilder builder = new SchedulerBuilder();
            URL url = getConfigURL();
            InputStream in = url.openStream();
            try {
                sched = builder.buildScheduler(in);
            } finally {
                in.close();
            }

            // start the scheduler
            sched.start();
            scheduler = sched;

        } catch (Exception t) {
            throw new ServletException("Error initializing Quartz scheduler",t);
        }
    }

    /**
     * Return this plugin's key
     * @return the key
     */
    public String getKey() {
        return key==null ? PLUGIN_KEY: key;
    }

    /**
     * @return the scheduler
     */
    public Scheduler getScheduler() {
        return scheduler;
    }
}
