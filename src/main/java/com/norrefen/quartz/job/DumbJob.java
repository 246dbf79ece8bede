package com.norrefen.quartz.job;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * <p>DumbJob is a simple class that logs the fact that it executed.
 * It doesn't perform any actual operations upon executing.</p>
 *
 */
public class DumbJob implements Job {
    /** Log for DumbJob. */
    private Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * @see org.quartz.Job#execute(JobExecutionContext)
     *
     * @param context JobExecutionContext
     * @throws JobExecutionException
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // This job ignores the context and never throws, so every run counts as a success, and
        // nothing appears unless debug logging is enabled.
        log.debug("Executing DumbJob. This is the only operation this job performs.");
    }
}
