package com.calvodex.appgateway.shared.utils.threads.executors.adaptive;

/**
 * What an adaptive pool is built from: one partition per task category group, the threads each
 * partition may run, how long an idle thread is kept (milliseconds), and whether queued jobs are
 * taken in priority order rather than first come first served.
 */
public record AdaptivePartitionPolicy(int partitions, int threadsPerPartition, long keepAliveMillis,
                                      boolean priorityPreemption) {
}
