package com.ai.bayes.scenario;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;

/**
 * Fires one job instance on a cron text through its own Quartz scheduler; start after shutdown
 * takes a new scheduler from the factory.
 */
class Cron {
    private final SchedulerFactory m_schedulerFactory;
    private Scheduler m_scheduler;
    private Job m_job;
    private String m_cronText;

    Cron(SchedulerFactory schedulerFactory) {
        m_schedulerFactory = schedulerFactory;
    }

    /** Keeps the job and the cron text for start; an invalid cron text throws. */
    void schedule(Job job, String cronText) throws Exception {
        // This throws before any field changes, so an invalid text keeps the earlier job and cron
        // text.
        CronExpression.validateExpression(cronText);
        m_job = job;
        m_cronText = cronText;
    }

    void start() throws SchedulerException {
        // schedule must have been called first; a null job fails below.
        m_scheduler = m_schedulerFactory.getScheduler();
        // every firing runs the given instance
        m_scheduler.setJobFactory((bundle, scheduler) -> m_job);
        // The class is only recorded, because the job factory above returns m_job whatever the
        // class. The identity hash names the detail per job instance.
        JobDetail jobDetail = JobBuilder.newJob(m_job.getClass()).withIdentity("job-" + System.identityHashCode(m_job)).build();
        m_scheduler.scheduleJob(jobDetail, TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(m_cronText)).build());
        m_scheduler.start();
    }

    /** Waits for a running firing to end. */
    void shutdown() throws SchedulerException {
        // Calling shutdown before start does nothing.
        if (m_scheduler != null) {
            m_scheduler.shutdown(true);
        }
    }
}
