package com.calvodex.appgateway.shared.utils.threads.executors.adaptive;

import com.calvodex.appgateway.shared.constants.task.AgJobStyle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A job of the adaptive pool. The group id names the partition (the task category group) the job
 * belongs to. Queued jobs are ordered high priority first, then retries, then in the order they
 * were created.
 */
public abstract class AdaptivePartitionRunnable implements Runnable, Comparable<AdaptivePartitionRunnable> {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    protected final AtomicBoolean highPriority = new AtomicBoolean(false);
    protected final AtomicBoolean isRetry = new AtomicBoolean(false);

    private final int groupId;
    private final String taskName;
    private final AgJobStyle jobStyle;
    private final long sequence = SEQUENCE.getAndIncrement();

    protected AdaptivePartitionRunnable(int groupId, String taskName, AgJobStyle jobStyle) {
        this.groupId = groupId;
        this.taskName = taskName;
        this.jobStyle = jobStyle;
    }

    public int bucketId() {
        return groupId;
    }

    public String taskName() {
        return taskName;
    }

    public AgJobStyle jobStyle() {
        return jobStyle;
    }

    @Override
    public int compareTo(AdaptivePartitionRunnable other) {
        int comparison = Boolean.compare(other.highPriority.get(), highPriority.get());
        if (0 == comparison) {
            comparison = Boolean.compare(other.isRetry.get(), isRetry.get());
        }
        if (0 == comparison) {
            comparison = Long.compare(sequence, other.sequence);
        }
        return comparison;
    }
}
