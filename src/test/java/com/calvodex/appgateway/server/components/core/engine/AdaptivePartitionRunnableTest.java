/*
 * Checks the order in which a PriorityQueue hands out AdaptivePartitionRunnable jobs.
 * High-priority jobs come first, then retries, and within each group jobs come out in the order
 * they were added.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.calvodex.appgateway.shared.constants.task.AgJobStyle;
import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AdaptivePartitionRunnableTest {

    /**
     * A job with no work; only its priority flags and name matter for the ordering.
     */
    private static class Job extends AdaptivePartitionRunnable {

        Job(String name, boolean high, boolean retry) {
            // All jobs share the same first argument and style, so only the flags and the order
            // they were added decide the order.
            super(1, name, AgJobStyle.ONE_TO_ONE);
            highPriority.set(high);
            isRetry.set(retry);
        }

        @Override
        public void run() {
        }
    }

    @Test
    void highPriorityFirstThenRetriesThenFirstComeFirstServed() {
        PriorityQueue<AdaptivePartitionRunnable> queue = new PriorityQueue<>();
        queue.add(new Job("plain1", false, false));
        queue.add(new Job("retry", false, true));
        queue.add(new Job("high1", true, false));
        queue.add(new Job("plain2", false, false));
        queue.add(new Job("high2", true, false));
        queue.add(new Job("highRetry", true, true));

        List<String> order = new ArrayList<>();
        while (!queue.isEmpty()) {
            order.add(queue.poll().taskName());
        }
        // highRetry beats high1 and high2 because it is also a retry, and plain1 comes before
        // plain2 because it was added first.
        assertEquals(List.of("highRetry", "high1", "high2", "retry", "plain1", "plain2"), order);
    }
}
