package com.norrefen.quartz.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.Trigger;

/**
 * <p>QuartzConfig stores a list of TriggerGroupConfig and
 * JobGroupConfig objects and implements convenience functions to
 * access those objects to retrieve a trigger from a given trigger
 * group to be scheduled with a job from a given job group.</p>
 *
 */
public class QuartzConfig {
    /** Log for QuartzConfig. */
    private transient Log log = LogFactory.getLog(getClass().getName());

    // List of TriggerGroupConfig objects. Each TriggerGroupConfig object represents
    // a <trigger-group> element in a quartz schedule file.
    private List triggerGroups;

    // List of JobGroupConfig objects. Each JobGroupConfig object represents
    // a <job-group> element in a quartz schedule file.
    private List jobGroups;

    // A schedule stores a job and trigger name, along with a job group and
    // trigger group name. This information corresponds to a <schedule> element
    // in a Quartz schedule file.
    private List scheduleConfigs;

    /**
     * <p>Add a TriggerGroupConfig object.</p>
     *
     * @param triggerGroupConfig TriggerGroupConfig
     */
    public void addTriggerGroup(TriggerGroupConfig triggerGroupConfig) {
        // All three lists are created on first add, so each stays null until something is added to
        // it.
        if(triggerGroups == null) {
            triggerGroups = new ArrayList();
        }

        triggerGroups.add(triggerGroupConfig);
    }

    /**
     * <p>Add a JobGroupConfig object.</p>
     *
     * @param jobGroupConfig JobGroupConfig
     */
    public void addJobGroup(JobGroupConfig jobGroupConfig) {
        if(jobGroups == null) {
            jobGroups = new ArrayList();
        }

        jobGroups.add(jobGroupConfig);
    }

    /**
     * <p>Add a ScheduleConfig object.</p>
     *
     * @param schedule ScheduleConfig
     */
    public void addScheduleConfig(ScheduleConfig schedule) {
        if(scheduleConfigs == null) {
            scheduleConfigs = new ArrayList();
        }

        scheduleConfigs.add(schedule);
    }

    /**
     * <p>Retrieve a List of ScheduleConfig objects.</p>
     *
     * @return List
     */
    public List getScheduleConfigs() {
        // Returns the live list, or null if no schedule was ever added; callers must check for
        // null before iterating.
        return scheduleConfigs;
    }

    /**
     * <p>Retrieve a JobDetail based on a ScheduleConfig object. The
     * ScheduleConfig object acts as a key to perform lookups on the JobDetail
     * information.</p>
     *
     * @param schedule ScheduleConfig
     * @return JobDetail
     */
    public JobDetail getJobDetail(ScheduleConfig schedule) {
        int i, j;

        JobGroupConfig jobGroupConfig;

        JobDetail jd = null;

        // Groups are searched in insertion order, and the first matching job name wins. If two
        // groups share a name, a later group is only reached when the earlier one lacks the job.
        if(jobGroups != null) {
            /*
            Iterate through the JobGroupConfig objects looking for a JobGroup that
            matches the requested JobGroup name.
            */
            for(i = 0; i < jobGroups.size(); i++) {
                jobGroupConfig = (JobGroupConfig) jobGroups.get(i);

                // The group name is dereferenced, so a group added without a name throws
                // NullPointerException here. A null job group on the schedule just fails to match.
                if(jobGroupConfig.getName().equals(schedule.getJobGroup())) {
                    /*
                    The requested job group name matches this JobGroupConfig's
                    job group name.
                    */
                    JobDetail[] jobs = jobGroupConfig.getJobDetails();
                    for(j = 0; j < jobs.length; j++) {
                        // A JobDetail with a null name would throw here, while a null job name on
                        // the schedule never matches.
                        if(jobs[j].getName().equals(schedule.getJob())) {
                            /*
                            Found the JobDetail specified in the Schedule.
                            Return it right away.
                            */
                            jd = jobs[j];
                            return jd;
                        }
                    }
                }
            }
        }

        // Reaching here means nothing matched, and null is returned rather than an exception.
        return jd;
    }

    /**
     * <p>Retrieve a Trigger based on a ScheduleConfig object. The ScheduleConfig
     * object acts as a key to perform lookups on the Trigger information.</p>
     *
     * @param schedule ScheduleConfig
     * @return Trigger
     */
    public Trigger getTrigger(ScheduleConfig schedule) {
        int i, j;

        TriggerGroupConfig triggerGroupConfig;
        Trigger t = null;

        if(triggerGroups != null) {
            /*
            Iterate through the TriggerGroupConfig objects looking for a
            TriggerGroupConfig that matches the requested TriggerGroup name.
            */
            for(i = 0; i < triggerGroups.size(); i++) {
                triggerGroupConfig = (TriggerGroupConfig) triggerGroups.get(i);

                // Same rules as the job lookup: the first match in insertion order wins, and a
                // group with a null name throws NullPointerException.
                if(triggerGroupConfig.getName().equals(schedule.getTriggerGroup())) {
                    /*
                    The requested trigger group name matches this TriggerGroupConfig's
                    group name.
                    */
                    Trigger[] triggers = triggerGroupConfig.getTriggers();
                    for(j = 0; j < triggers.length; j++) {
                        if(triggers[j].getName().equals(schedule.getTrigger())) {
                            /*
                            Found the Trigger specified in the Schedule.
                            Return it right away.
                            */
                            t = triggers[j];
                            return t;
                        }
                    }
                }
            }
        }

        // Returns null when no trigger group and trigger pair matches the schedule.
        return t;
    }

    /**
     * @see java.lang.Object#toString()
     *
     * @return String
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("Trigger Groups:\n");

        if(triggerGroups != null) {
            Iterator triggerIter = triggerGroups.iterator();

            while(triggerIter.hasNext()) {
                // Relies on each group's toString, which ends every entry with a newline, so
                // groups are separated by a blank line.
                sb.append(triggerIter.next().toString() + "\n");
            }
        }

        sb.append("\nJob Groups:\n");

        if(jobGroups != null) {
            Iterator jobIter = jobGroups.iterator();

            while(jobIter.hasNext()) {
                sb.append(jobIter.next().toString() + "\n");
            }
        }

        return sb.toString();
    }
}
