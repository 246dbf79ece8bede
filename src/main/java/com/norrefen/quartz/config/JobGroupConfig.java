package com.norrefen.quartz.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;

/**
 * <p>JobGroupConfig stores the {@link org.quartz.JobDetail}s
 * defined in a quartz schedule file.</p>
 *
 */
public class JobGroupConfig {
    /** Log for JobGroupConfig. */
    private Log log = LogFactory.getLog(getClass().getName());

    // Name of the JobGroup we're storing JobDetails for.
    private String name;

    // Job Details. The jobs must correspond to the JobGroup name as defined above.
    private List jobs;

    /**
     * <p>Get the name of the group we're storing JobDetails for.</p>
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * <p>Set the name of the group we're storing JobDetails for.</p>
     *
     * @param name String
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * <p>Add a JobDetail object.</p>
     *
     * @param job JobDetail
     */
    public void addJobDetail(JobDetail job) {
        // The list is created lazily, so a group that never receives a job keeps a null list until
        // a getter or this method runs.
        if(jobs == null) {
            jobs = new ArrayList();
        }

        jobs.add(job);
    }

    /**
     * <p>Set JobDetails. This sets the jobs List of JobDetail objects
     * to be identical to the jobs param.</p>
     *
     * @param jobs JobDetail[]
     */
    public void setJobDetails(JobDetail[] jobs) {
        // Copied into a growable list, so a later addJobDetail call on this group can add to it.
        this.jobs = new ArrayList(Arrays.asList(jobs));
    }

    /**
     * <p>Get a JobDetail[] containing all JobDetails associated with this group.</p>
     *
     * @return JobDetail[]
     */
    public JobDetail[] getJobDetails() {
        if(jobs == null) {
            jobs = new ArrayList();
        }

        // Returns a fresh array each call; an empty group yields a zero-length array, never null,
        // which the lookup loops in QuartzConfig rely on.
        return (JobDetail[]) jobs.toArray(new JobDetail[0]);
    }

    /**
     * @see java.lang.Object#toString()
     *
     * @return String
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(name + "\n");

        if(jobs != null) {
            Iterator iter = jobs.iterator();
            while(iter.hasNext()) {
                JobDetail detail = (JobDetail) iter.next();
                // Each job takes one line, e.g. "group.job [ class=...; props=a=1, b=2 ]".
                sb.append(detail.getFullName() + " [ class=" + detail.getJobClass() +
                    "; props=" + jobPropsString(detail) + " ]\n"
                );
            }
        }

        return sb.toString();
    }

    /**
     * Convenience function for nicely formatting a Job's properties.
     *
     * @param detail JobDetail
     * @return String JSON-esque String representation of the Job's props.
     */
    private String jobPropsString(JobDetail detail) {
        StringBuffer sb = new StringBuffer();

        JobDataMap map = detail.getJobDataMap();
        Set keys = map.keySet();

        Iterator keyIter;
        String key;

        // Entries are joined with ", " and none follows the last one, so two keys give "a=1, b=2"
        // and an empty map gives "".
        if(keys != null) {
            keyIter = keys.iterator();
            while(keyIter.hasNext()) {
                key = (String) keyIter.next();
                // getString casts the value to String, so a non-string value in the map makes this
                // formatting throw.
                sb.append(key + "=" + map.getString(key));
                if(keyIter.hasNext()) {
                    sb.append(", ");
                }
            }
        }

        return sb.toString();
    }
}
