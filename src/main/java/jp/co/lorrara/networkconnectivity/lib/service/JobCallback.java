package jp.co.lorrara.networkconnectivity.lib.service;

/**
 * Told when a process started for a job has ended; obj is the data given with setJobCallback.
 */
public interface JobCallback {
    void finishJob(Object obj);
}
