/*
 * Checks that SchedulerBuilder turns a schedule file into a Quartz scheduler with the expected
 * groups, jobs, triggers and links between them. It also checks that the scheduler runs a job once
 * started, that each of three malformed schedules ends in SchedulerException, and that a supplied
 * factory is used. Another test parses the file with ConfigRuleSet alone and checks lookups by
 * group and name on the resulting QuartzConfig. The tests share the StdSchedulerFactory scheduler
 * repository, which is emptied after each test.
 */
package com.norrefen.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norrefen.quartz.config.QuartzConfig;
import com.norrefen.quartz.config.ScheduleConfig;
import com.norrefen.quartz.job.DumbJob;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.digester.Digester;
import org.junit.After;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

public class SchedulerBuilderTest {

    private static final File SCHEDULE = new File("src/test/resources/schedule.xml");

    @After
    public void shutdownSchedulers() throws Exception {
        // Passing true makes shutdown wait for running jobs, so no job thread from one test keeps
        // running into the next.
        for (Iterator iter = new StdSchedulerFactory().getAllSchedulers().iterator(); iter.hasNext();) {
            ((Scheduler) iter.next()).shutdown(true);
        }
    }

    @Test
    public void buildsGroupsTriggersAndJobsOfTheScheduleFile() throws Exception {
        Scheduler scheduler = new SchedulerBuilder().buildScheduler(SCHEDULE);

        String[] triggerGroups = scheduler.getTriggerGroupNames();
        Arrays.sort(triggerGroups);
        // Job and trigger groups are compared after sorting, because the scheduler does not report
        // them in a fixed order; DEFAULT holds the entries defined without a group.
        assertEquals(Arrays.asList(new String[] {"DEFAULT", "nightly"}), Arrays.asList(triggerGroups));
        String[] jobGroups = scheduler.getJobGroupNames();
        Arrays.sort(jobGroups);
        assertEquals(Arrays.asList(new String[] {"DEFAULT", "reports"}), Arrays.asList(jobGroups));

        JobDetail report = scheduler.getJobDetail("report", "reports");
        assertEquals(DumbJob.class, report.getJobClass());
        assertEquals("ops@example.org", report.getJobDataMap().getString("mail"));
        assertEquals(DumbJob.class, scheduler.getJobDetail("dumb", "DEFAULT").getJobClass());

        SimpleTrigger simple = (SimpleTrigger) scheduler.getTrigger("simple", "nightly");
        assertEquals(3, simple.getRepeatCount());
        assertEquals(60000L, simple.getRepeatInterval());
        assertEquals(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW, simple.getMisfireInstruction());
        // Both expected times are parsed in the JVM's default time zone, so each assertion
        // compares instants rather than text.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse("12/18/2030 12:00:00"), simple.getStartTime());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2031-01-31 23:30"), simple.getEndTime());
        assertEquals("reports.report", simple.getFullJobName());

        CronTrigger cron = (CronTrigger) scheduler.getTrigger("cron", "nightly");
        assertEquals("0 0 3 * * ?", cron.getCronExpression());
        assertEquals(TimeZone.getTimeZone("Asia/Tokyo"), cron.getTimeZone());
        assertEquals("reports.report", cron.getFullJobName());
        // The report job is fired by exactly two triggers, simple and cron, both in the nightly
        // group.
        assertEquals(2, scheduler.getTriggersOfJob("report", "reports").length);

        assertEquals("DEFAULT.dumb", scheduler.getTrigger("now", "DEFAULT").getFullJobName());
    }

    @Test
    public void startedSchedulerRunsTheScheduledJob() throws Exception {
        // With a count of one, the first qualifying execution releases the waiting test thread.
        final CountDownLatch executed = new CountDownLatch(1);
        Scheduler scheduler = new SchedulerBuilder().buildScheduler(SCHEDULE);
        scheduler.addGlobalJobListener(new JobListener() {
            public String getName() {
                return "test";
            }
            public void jobToBeExecuted(JobExecutionContext context) {
            }
            public void jobExecutionVetoed(JobExecutionContext context) {
            }
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                // Other jobs may fire as well; only an execution of the job named dumb that ended
                // without an exception counts.
                if (e == null && "dumb".equals(context.getJobDetail().getName())) {
                    executed.countDown();
                }
            }
        });
        scheduler.start();
        // await returns false if the latch is still up after ten seconds, which fails the test
        // instead of hanging it.
        assertTrue(executed.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void errorsInTheScheduleEndInSchedulerException() {
        // The three cases are a job class that cannot be loaded, a misfire constant name that
        // matches no field, and a schedule that names a job never defined.
        String[] schedules = {
            "<quartz-config><job-group><job name='j' className='no.such.Job'/></job-group></quartz-config>",
            "<quartz-config><trigger-group><trigger name='t' misfireConstant='NO_SUCH_FIELD'/></trigger-group></quartz-config>",
            "<quartz-config><trigger-group><trigger name='t'/></trigger-group><schedule job='missing' trigger='t'/></quartz-config>"
        };
        for (int i = 0; i < schedules.length; i++) {
            try {
                new SchedulerBuilder().buildScheduler(new StringReader(schedules[i]));
                fail("no SchedulerException for " + schedules[i]);
            } catch (SchedulerException expected) {
            }
        }
    }

    @Test
    public void schedulerComesFromTheFactorySet() throws Exception {
        Properties props = new Properties();
        // A scheduler name of its own, together with a one-thread pool, proves the result came
        // from this factory and not from a default one.
        props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "custom");
        props.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
        props.setProperty("org.quartz.threadPool.threadCount", "1");
        SchedulerBuilder builder = new SchedulerBuilder();
        builder.setSchedulerFactory(new StdSchedulerFactory(props));

        Scheduler scheduler = builder.buildScheduler(SCHEDULE);

        assertEquals("custom", scheduler.getSchedulerName());
        assertEquals(DumbJob.class, scheduler.getJobDetail("dumb", "DEFAULT").getJobClass());
    }

    @Test
    public void configRuleSetLooksUpJobsAndTriggersByGroupAndName() throws Exception {
        // The Digester parses the file with only ConfigRuleSet, so no scheduler is built in this
        // test.
        Digester digester = new Digester();
        digester.addRuleSet(new ConfigRuleSet());
        QuartzConfig config = (QuartzConfig) digester.parse(SCHEDULE);

        ScheduleConfig schedule = (ScheduleConfig) config.getScheduleConfigs().get(0);
        assertEquals("reports.report", config.getJobDetail(schedule).getFullName());
        assertEquals("nightly.simple", config.getTrigger(schedule).getFullName());
        // Only the groups change and the names stay as they are, so the null results below show
        // that lookups need both group and name to match.
        schedule.setJobGroup("DEFAULT");
        schedule.setTriggerGroup("DEFAULT");
        assertNull(config.getJobDetail(schedule));
        assertNull(config.getTrigger(schedule));

        String text = config.toString();
        // toString lists the trigger groups first, then the job groups; each group name is on its
        // own line, followed by its members.
        assertTrue(text, text.startsWith("Trigger Groups:\nnightly\n"));
        assertTrue(text, text.contains("\nJob Groups:\nreports\n"
            + "reports.report [ class=class com.norrefen.quartz.job.DumbJob; props=mail=ops@example.org ]\n"));
        assertTrue(text, text.contains("Trigger 'DEFAULT.now'"));
    }
}
