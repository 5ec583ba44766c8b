package com.calvodex.appgateway.server.components.core.engine;

import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionPolicy;

/**
 * Collects the values of the task pool's policy: one partition per task category group.
 */
class AgCorePolicyConfigurator {

    private final int partitionCount;
    private int threadsPerPartition = 1;
    private long keepAliveTime;
    private boolean priorityPreemption;

    private AgCorePolicyConfigurator(int categoryCount) {
        this.partitionCount = categoryCount;
    }

    static AgCorePolicyConfigurator getNewInstance(int categoryCount) {
        return new AgCorePolicyConfigurator(categoryCount);
    }

    int getPartitionCount() {
        return partitionCount;
    }

    void setThreadsPerPartition(int threadsPerPartition) {
        this.threadsPerPartition = threadsPerPartition;
    }

    void setPriorityPreemption(boolean priorityPreemption) {
        this.priorityPreemption = priorityPreemption;
    }

    /**
     * @param keepAliveTime how long an idle pool thread is kept, in milliseconds
     */
    void setKeepAliveTime(long keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
    }

    AdaptivePartitionPolicy buildPolicy() {
        return new AdaptivePartitionPolicy(partitionCount, threadsPerPartition, keepAliveTime, priorityPreemption);
    }
}
