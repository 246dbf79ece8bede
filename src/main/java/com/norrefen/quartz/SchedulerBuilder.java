package com.norrefen.quartz;

import com.norrefen.quartz.config.QuartzConfig;
import com.norrefen.quartz.config.ScheduleConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.xml.sax.InputSource;

/**
 * Builds a Quartz Scheduler based upon an XML configuration
 */
public class SchedulerBuilder {

    /**
     * Resource logger
     */
    private Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * main digester
     */
    private Digester digester;

    /**
     * The SchedulerFactory that will be used when creating new {@link Scheduler}
     * instances
     */
    private SchedulerFactory schedulerFactory;

    public SchedulerBuilder() {
        super();

        this.schedulerFactory = new StdSchedulerFactory();
    }

    public SchedulerFactory getSchedulerFactory() {
        return schedulerFactory;
    }

    public void setSchedulerFactory(SchedulerFactory schedulerFactory) {
        this.schedulerFactory = schedulerFactory;
    }

    public Scheduler buildScheduler(String uri) throws SchedulerException {
        return buildScheduler(new InputSource(uri));
    }

    public Scheduler buildScheduler(File configFile) throws SchedulerException, FileNotFoundException {
        InputStream in = new FileInputStream(configFile);
        try {
            InputSource input = new InputSource(in);
            // The system id gives the parser a base for resolving relative references.
            input.setSystemId("file://" + configFile.getAbsolutePath());
            return buildScheduler(input);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public Scheduler buildScheduler(Reader reader) throws SchedulerException {
        return buildScheduler(new InputSource(reader));
    }

    public Scheduler buildScheduler(InputStream input) throws SchedulerException {
        return buildScheduler(new InputSource(input));
    }

    /**
     * Builds a new Digester for each call, so one builder instance is not meant to be used for
     * concurrent builds. The scheduler is obtained before parsing; when parsing or scheduling later
     * fails, a scheduler that was not started yet is shut down.
     */
    public Scheduler buildScheduler(InputSource input) throws SchedulerException {

        Scheduler scheduler = null;
        try {
            scheduler = schedulerFactory.getScheduler();

            digester = new Digester();
            digester.setUseContextClassLoader(true); //use contextclassloader
            // do not resolve external entities in the configuration
            digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
            digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            digester.addRuleSet(new ConfigRuleSet());

            digester.parse(input);

            //now that everything is parsed, we can schedule
            //the job...

            QuartzConfig config = (QuartzConfig) digester.getRoot();
            List schedules = config.getScheduleConfigs();
            if (schedules != null) {
                for (Iterator iter = schedules.iterator(); iter.hasNext();) {
                    ScheduleConfig sched = (ScheduleConfig) iter.next();

                    // Each schedule pairs a job and a trigger looked up by the names and groups
                    // held in the ScheduleConfig.
                    JobDetail jd = config.getJobDetail(sched);
                    Trigger t = config.getTrigger(sched);


                    // Defaults must be applied before scheduling, because Quartz validates the
                    // trigger when it is scheduled.
                    setTriggerDefaults(t);
                    scheduleJob(scheduler, jd, t);

                }
            }
        } catch (Exception e) {
            // Any failure, whether parsing, reflection or scheduling, is wrapped as a
            // SchedulerException, and a scheduler not started yet is shut down with its threads.
            e.printStackTrace();
            if (scheduler != null && !scheduler.isStarted()) {
                scheduler.shutdown();
            }
            throw new SchedulerException(e);
        }

        return scheduler;
    }

    /**
     * A CronTrigger without a time zone gets the JVM default zone. A trigger without a start time
     * gets "now", but only when its class exposes a public setStartTime(Date).
     */
    private void setTriggerDefaults(Trigger t) throws Exception {
        // if this is a cron job, and no time zone, use the system time zone...
        if (t instanceof CronTrigger) {
            CronTrigger ct = (CronTrigger) t;
            if (ct.getTimeZone() == null) {
                ct.setTimeZone(Calendar.getInstance().getTimeZone());
            }
        }

        //see if we need to set the start time...
        //not all triggers have an accessible setStartTime method...
        if (t.getStartTime() == null) {
            Method m = MethodUtils.getAccessibleMethod(t.getClass(), "setStartTime", Date.class);
            if (m != null) { //method is present
                MethodUtils.invokeMethod(t, "setStartTime", new Date());
            }

        }
    }

    /**
     * Schedules the specified job with the associated Trigger
     * <p>
     * This method encapsulates the differences between scheduling a Job and a Trigger
     * with an existing Job and scheduling a JobDetail with a Trigger.
     * <p>
     * It checks to see if the Quartz Scheduler already contains an identically named and grouped
     * JobDetail object.
     * If so, the Trigger is pointed at that existing job and only the Trigger is scheduled;
     * otherwise the JobDetail is scheduled together with the Trigger.
     */
    protected void scheduleJob(Scheduler scheduler, JobDetail jd, Trigger t) throws SchedulerException {

        log.debug("Scheduling Job: " + jd.getFullName() + " using trigger: " + t.getFullName());
        log.debug(" -- JOB: " + jd.toString());
        log.debug(" -- TRIGGER: " + t.toString());
        // Lookup is by name and group. When a job already exists, the trigger is pointed at it and
        // the new JobDetail, including its data map, is discarded.
        JobDetail _jd = scheduler.getJobDetail(jd.getName(), jd.getGroup());
        if (_jd == null) {
            scheduler.scheduleJob(jd, t);
        } else {
            t.setJobName(jd.getName());
            t.setJobGroup(jd.getGroup());
            scheduler.scheduleJob(t);
        }
    }
}
