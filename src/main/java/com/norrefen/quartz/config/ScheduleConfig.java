package com.norrefen.quartz.config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>ScheduleConfig stores job and trigger information for a single job/trigger
 * pair.</p>
 *
 */
public class ScheduleConfig {
    /** Log for ScheduleConfig. */
    private Log log = LogFactory.getLog(getClass().getName());

    // Name of the Job.
    private String job;

    // Name of the Trigger.
    private String trigger;

    // Name of the group the job is associated with.
    private String jobGroup;

    // Name of the group the trigger is associated with.
    private String triggerGroup;

    /**
     * <p>Constructor.</p>
     *
     */
    public ScheduleConfig() {
        // Every field starts null; the setters must fill in all four names before QuartzConfig
        // lookups can match anything.
        super();
    }

    public String getJob() {
        // Together with jobGroup, this is the key that QuartzConfig.getJobDetail matches against
        // JobDetail names.
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getTrigger() {
        // Together with triggerGroup, this is the key that QuartzConfig.getTrigger matches against
        // Trigger names.
        return trigger;
    }

    public void setJobGroup(String jobGroup) {
        this.jobGroup = jobGroup;
    }

    public String getJobGroup() {
        return jobGroup;
    }

    public void setTriggerGroup(String triggerGroup) {
        this.triggerGroup = triggerGroup;
    }

    public String getTriggerGroup() {
        return triggerGroup;
    }
}
