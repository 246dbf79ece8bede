package com.norrefen.quartz.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * <p>TriggerGroupConfig stores the {@link org.quartz.Trigger}s
 * defined in a quartz schedule file.</p>
 *
 */
public class TriggerGroupConfig {
    /** Log for TriggerGroupConfig. */
    private Log log = LogFactory.getLog(getClass().getName());

    // Name of the TriggerGroup we're storing Triggers for.
    private String name;

    // Triggers. The triggers must correspond to the TriggerGroup name as defined above.
    private List triggers;

    /**
     * <p>Get the name of the group we're storing Triggers for.</p>
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * <p>Set the name of the group we're storing Triggers for.</p>
     *
     * @param name String
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * <p>Add a Trigger object.</p>
     *
     * @param trigger Trigger
     */
    public void addTrigger(Trigger trigger) {
        // The list is created lazily, so a group that never receives a trigger keeps a null list
        // until a getter or this method runs.
        if(triggers == null) {
            triggers = new ArrayList();
        }

        triggers.add(trigger);
    }

    /**
     * <p>Set Triggers. This sets the triggers List of Trigger objects
     * to be identical to the triggers param.</p>
     *
     * @param triggers Trigger[]
     */
    public void setTriggers(Trigger[] triggers) {
        // Copied into a growable list, so a later addTrigger call on this group can add to it.
        this.triggers = new ArrayList(Arrays.asList(triggers));
    }

    /**
     * <p>Get a Trigger[] containing all Triggers associated with this group.</p>
     *
     * @return Trigger[]
     */
    public Trigger[] getTriggers() {
        if(triggers == null) {
            triggers = new ArrayList();
        }

        // An empty group yields a zero-length array, never null, so the callers' loops run zero
        // times instead of failing.
        return (Trigger[]) triggers.toArray(new Trigger[0]);
    }

    /**
     * @see java.lang.Object#toString()
     *
     * @return String
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(name + "\n");

        if(triggers != null) {
            Iterator iter = triggers.iterator();
            while(iter.hasNext()) {
                Trigger trigger = (Trigger) iter.next();
                sb.append(trigger.toString() + "\n");
                // Only SimpleTrigger instances get start, end and next fire times printed; other
                // trigger types show only their toString.
                if(trigger instanceof SimpleTrigger) {
                    sb.append("Start Time: " +
                        ((SimpleTrigger) trigger).getStartTime() + "\n"
                    );
                    sb.append("End Time: " +
                        ((SimpleTrigger) trigger).getEndTime() + "\n"
                    );
                    sb.append("Next Fire Time: " +
                        ((SimpleTrigger) trigger).getNextFireTime() + "\n"
                    );
                }
            }
        }

        return sb.toString();
    }
}
