package com.calvodex.appgateway.server.components.core.engine;

/**
 * Sizes the task pool's partitions from the processors available.
 */
final class AgCoreOptimizer {

    private AgCoreOptimizer() {
    }

    /**
     * Tasks mostly wait on the network, so the pool gets two threads per processor, shared out
     * evenly over the partitions, and at least two per partition so that one waiting task does
     * not hold up its whole group.
     */
    static void getPartitionValues(AgCorePolicyConfigurator configurator) {
        int processors = Runtime.getRuntime().availableProcessors();
        configurator.setThreadsPerPartition(Math.max(2, 2 * processors / configurator.getPartitionCount()));
    }
}
