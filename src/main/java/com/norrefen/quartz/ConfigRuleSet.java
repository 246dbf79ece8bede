/*
 * Registers Commons Digester rules that turn a quartz-config XML document into a QuartzConfig root
 * holding trigger groups with their triggers, job groups with their JobDetails, and schedule
 * entries. When an element opens, Digester runs each matching rule's begin in registration order.
 * The object created for that element is then on top of the stack and its enclosing group is just
 * below, so the inner rules read peek(0) and peek(1). Group names and schedule group references
 * fall back to "DEFAULT" when absent. addSetNext passes each finished object to its parent when
 * its element closes.
 */
package com.norrefen.quartz;

import com.norrefen.quartz.config.JobGroupConfig;
import com.norrefen.quartz.config.QuartzConfig;
import com.norrefen.quartz.config.ScheduleConfig;
import com.norrefen.quartz.config.SetPropertyDateRule;
import com.norrefen.quartz.config.TriggerGroupConfig;

import java.lang.reflect.Field;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.apache.commons.digester.RuleSetBase;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.xml.sax.Attributes;

public class ConfigRuleSet extends RuleSetBase {

    private Log log = LogFactory.getLog(this.getClass().getName());

    public void addRuleInstances(Digester digester) {
        digester.addObjectCreate("quartz-config", QuartzConfig.class);

        //
        // trigger-group tag support
        //
        digester.addObjectCreate("quartz-config/trigger-group", TriggerGroupConfig.class);
        // Registered after the object-create rule, so the new TriggerGroupConfig is already on the
        // stack when this rule reads the name attribute.
        digester.addRule("quartz-config/trigger-group", new SetTriggerDefaultGroupRule());
        digester.addSetNext("quartz-config/trigger-group", "addTriggerGroup");

        //
        // trigger tag support
        //
        digester.addObjectCreate("quartz-config/trigger-group/trigger", "org.quartz.SimpleTrigger", "className");
        digester.addSetProperties("quartz-config/trigger-group/trigger");
        // Each nested set-property element is handled by SetPropertyDateRule, which is given the
        // attribute names property, value and format.
        digester.addRule("quartz-config/trigger-group/trigger/set-property", new SetPropertyDateRule("property", "value", "format"));

        // set trigger group
        digester.addRule("quartz-config/trigger-group/trigger", new SetTriggerGroupRule());
        // set trigger misfire instruction when attribute misfireConstant is present
        digester.addRule("quartz-config/trigger-group/trigger", new SetTriggerMissfireConstantRule());
        // The explicit parameter type lets addTrigger match whatever concrete Trigger class was
        // created.
        digester.addSetNext("quartz-config/trigger-group/trigger", "addTrigger", "org.quartz.Trigger");

        //
        // job-group tag support
        //
        digester.addObjectCreate("quartz-config/job-group", JobGroupConfig.class);
        digester.addRule("quartz-config/job-group", new SetJobDefaultGroupRule());
        digester.addSetNext("quartz-config/job-group", "addJobGroup");

        //
        // job tag support
        //
        digester.addObjectCreate("quartz-config/job-group/job", JobDetail.class);
        digester.addSetProperties("quartz-config/job-group/job");
        // Runs after the set-properties rule, so the enclosing job-group name overrides any group
        // attribute on the job element.
        digester.addRule("quartz-config/job-group/job", new SetJobDetailsRule());
        // Nested set-property elements under a job become string entries in its JobDataMap, not
        // bean properties.
        digester.addRule("quartz-config/job-group/job/set-property", new SetJobDataMapRule());
        digester.addSetNext("quartz-config/job-group/job", "addJobDetail", "org.quartz.JobDetail");

        //
        // schedule tags
        //
        digester.addObjectCreate("quartz-config/schedule", ScheduleConfig.class);
        digester.addSetProperties("quartz-config/schedule");
        // Runs after the set-properties rule, so a missing jobGroup or triggerGroup attribute ends
        // up as "DEFAULT".
        digester.addRule("quartz-config/schedule",  new SetScheduleDefaultGroupRule());
        digester.addSetNext("quartz-config/schedule","addScheduleConfig","com.norrefen.quartz.config.ScheduleConfig");

    }


    //*********************************************************************
    //                        rule classes
    //*********************************************************************
    /**
     * Companion rule to SetPropertyDateRule.  Just adds a JobDataMap entry keyed
     * off of the 'property' attribute in the xml with the 'value' attribute as value.
     */
    final class SetJobDataMapRule extends Rule {

        public void begin(Attributes attributes) throws Exception {
            // The set-property element creates no object, so the top of the stack is still the
            // enclosing JobDetail.
            JobDetail detail = (JobDetail) digester.peek();
            JobDataMap dataMap = detail.getJobDataMap();

            //add the items into the data map...
            String prop = attributes.getValue("property");
            String value = attributes.getValue("value");
            log.debug("Setting job property: " + prop + " = " + value);
            dataMap.put(prop,value);

        }
    }

    final class SetJobDetailsRule extends Rule {

        public void begin(Attributes attributes) throws Exception {
            JobDetail detail = (JobDetail) digester.peek(0);
            JobGroupConfig jobGroup = (JobGroupConfig) digester.peek(1);

            // The job-group name was already set, possibly to "DEFAULT", when the enclosing
            // job-group element opened.
            detail.setGroup(jobGroup.getName());

            // The className attribute is required; Class.forName fails when it is absent or names
            // no loadable class, and the parse fails with it.
            detail.setJobClass(Class.forName(attributes.getValue("className")));

        }
    }

    final class SetScheduleDefaultGroupRule extends Rule {

        public void begin(Attributes attributes) throws Exception {
            ScheduleConfig schedule = (ScheduleConfig) digester.peek();
            String text = attributes.getValue("jobGroup"); //$NON-NLS-1$
            if (text == null)
                text = "DEFAULT";
            schedule.setJobGroup(text);
            text = attributes.getValue("triggerGroup"); //$NON-NLS-1$
            if (text == null)
                text = "DEFAULT";
            schedule.setTriggerGroup(text);
        }


    }

    final class SetJobDefaultGroupRule extends Rule {

        public void begin(Attributes attributes) throws Exception {
            JobGroupConfig config = (JobGroupConfig) digester.peek();
            String name = attributes.getValue("name"); //$NON-NLS-1$
            if (name == null)
                name = "DEFAULT";
            config.setName(name);
        }
    }

    final class SetTriggerMissfireConstantRule extends Rule {

        public void begin(Attributes attributes) throws Exception {
            String constant = attributes.getValue("misfireConstant");
            if (constant != null) {
                Trigger trig = (Trigger) digester.peek(0);

                //get the constant...

                Field f = trig.getClass().getField(constant);
                // Reading an int field by reflection yields a boxed Integer, which is unboxed for
                // the setter.
                Integer instruct = (Integer) f.get(trig);
                trig.setMisfireInstruction(instruct.intValue());
            }
        }
    }

    final class SetTriggerGroupRule extends Rule {

        public void begin(Attributes attributes) throws Exception {

            Trigger trig = (Trigger) digester.peek(0);
            // Trigger elements are matched only inside trigger-group, so one level down is always
            // the TriggerGroupConfig.
            TriggerGroupConfig trigGroup = (TriggerGroupConfig) digester.peek(1);

            // Registered after the set-properties rule, so this overrides any group attribute on
            // the trigger element.
            trig.setGroup(trigGroup.getName());

        }
    }

    final class SetTriggerDefaultGroupRule extends Rule {

        public void begin(Attributes attributes) throws Exception {
            TriggerGroupConfig config = (TriggerGroupConfig) digester.peek();
            String name = attributes.getValue("name"); //$NON-NLS-1$
            if (name == null)
                name = "DEFAULT";
            config.setName(name);
        }
    }
}
