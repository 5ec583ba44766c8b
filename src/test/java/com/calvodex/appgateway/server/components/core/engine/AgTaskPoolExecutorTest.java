/*
 * Runs scripted workers through a one-thread AgTaskPoolExecutor. A worker that throws is dropped,
 * a post that keeps failing is retried only up to a limit, and shutdown allows only a pending post
 * to run. Each test submits a marker worker last. Because the pool has one thread, the marker
 * opening its latch shows that the workers queued before it were handled. A new pool is made for
 * each test and shut down after it.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.shared.dataobjects.task.AgTaskMetaData;
import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionPolicy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntFunction;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.calvodex.appgateway.server.components.core.engine.WorkerPhase.IN_QUEUE;
import static com.calvodex.appgateway.server.components.core.engine.WorkerPhase.POST_TASK_RESULT;
import static com.calvodex.appgateway.server.components.core.engine.WorkerPhase.TASK_COMPLETE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pool runs with one thread, so jobs run one after another in queue order: a marker job
 * submitted last runs only after the pool is done with the jobs before it.
 */
class AgTaskPoolExecutorTest {

    /**
     * Shared across tests so each task gets its own id.
     */
    private static final AtomicLong TASK_IDS = new AtomicLong();

    /**
     * A field, so JUnit builds a new pool for each test; stopPool shuts it down.
     */
    private final AgTaskPoolExecutor pool = new AgTaskPoolExecutor(new AdaptivePartitionPolicy(1, 1, 1000, true));

    private static AgTaskMetaData newTask() {
        return new AgTaskMetaData(new JSONObject().put("taskId", TASK_IDS.incrementAndGet()).put("taskTypeName", "SHA256"));
    }

    /**
     * A worker whose phases come from a script instead of the network: the script gives the next
     * phase after the n-th run. A run in POST_TASK_RESULT counts as a post attempt.
     */
    private static class ScriptedWorker extends RunnableWorker {

        /**
         * Counts run calls; the script is given the new count, starting at 1.
         */
        final AtomicInteger runs = new AtomicInteger();
        /**
         * Records isShutDownCalled at the start of each run, so a test can see which runs came
         * after shutdown.
         */
        final List<Boolean> shutDownSeen = new CopyOnWriteArrayList<>();
        private final IntFunction<WorkerPhase> script;
        /**
         * Counts runs that started in POST_TASK_RESULT; it is reported as the post-failure retry
         * count.
         */
        private final AtomicInteger posts = new AtomicInteger();
        /**
         * volatile because the pool thread writes it while the test thread reads it through
         * getNextPhase.
         */
        private volatile WorkerPhase phase;

        ScriptedWorker(WorkerPhase start, IntFunction<WorkerPhase> script) {
            super(newTask());
            this.phase = start;
            this.script = script;
        }

        @Override
        public void run() {
            // Recorded before the phase changes, so each entry matches one run.
            shutDownSeen.add(isShutDownCalled);
            if (POST_TASK_RESULT == phase) {
                posts.incrementAndGet();
            }
            // The run count is incremented before the script is called, so the first run passes 1.
            phase = script.apply(runs.incrementAndGet());
        }

        @Override
        WorkerPhase getNextPhase() {
            return phase;
        }

        @Override
        int getPostFailureRetryCount() {
            return posts.get();
        }
    }

    /**
     * Runs once, opens the latch and finishes with TASK_COMPLETE, so it is never requeued.
     */
    private static ScriptedWorker marker(CountDownLatch done) {
        return new ScriptedWorker(IN_QUEUE, run -> {
            done.countDown();
            return TASK_COMPLETE;
        });
    }

    /**
     * Waits up to 10 s for the marker; with one thread, this means every worker submitted earlier
     * has had its turn.
     */
    private void runMarker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        pool.submitNewTask(marker(done));
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @AfterEach
    void stopPool() {
        pool.shutdown();
    }

    @Test
    void dropsAWorkerThatThrows() throws Exception {
        // The script throws DestroyWorker on the first run.
        ScriptedWorker worker = new ScriptedWorker(IN_QUEUE, run -> {
            throw new DestroyWorker("no valid phase");
        });
        pool.submitNewTask(worker);
        runMarker();

        // One run only: the pool did not requeue the worker after it threw.
        assertEquals(1, worker.runs.get());
    }

    @Test
    void givesUpWhenPostsPassTheRetryLimit() throws Exception {
        // Starts in POST_TASK_RESULT and the script keeps it there, so every run is a post
        // attempt.
        ScriptedWorker worker = new ScriptedWorker(POST_TASK_RESULT, run -> POST_TASK_RESULT);
        pool.submitNewTask(worker);
        runMarker();

        // The pool allows MAX_POST_FAILURE_RETRY + 1 runs before giving up; if the limit were 3,
        // the worker would run 4 times.
        assertEquals(AgProps.MAX_POST_FAILURE_RETRY + 1, worker.runs.get());
    }

    /**
     * After shutdown the queued workers run once more with isShutDownCalled set: the one with a
     * pending post posts, and a real RunnableWorker still in IN_QUEUE does nothing and is not
     * run again.
     */
    @Test
    void shutdownLetsOnlyAPendingPostRun() throws Exception {
        // started shows that busy holds the only thread; release lets it finish.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        ScriptedWorker busy = new ScriptedWorker(IN_QUEUE, run -> {
            started.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            return TASK_COMPLETE;
        });
        // busy blocks the single thread, so the workers below stay queued until after shutdown.
        pool.submitNewTask(busy);
        assertTrue(started.await(10, TimeUnit.SECONDS));

        // Queued in the post phase; its one post should still run after shutdown.
        ScriptedWorker pendingPost = new ScriptedWorker(POST_TASK_RESULT, run -> TASK_COMPLETE);
        AtomicInteger freshRuns = new AtomicInteger();
        // A real RunnableWorker in IN_QUEUE; freshRuns counts how many times the pool runs it.
        RunnableWorker fresh = new RunnableWorker(newTask()) {
            @Override
            public void run() {
                super.run();
                freshRuns.incrementAndGet();
            }
        };
        CountDownLatch done = new CountDownLatch(1);
        // Submitted in this order behind busy, so the marker runs last.
        pool.submitNewTask(pendingPost);
        pool.submitNewTask(fresh);
        pool.submitNewTask(marker(done));

        // Shut down while busy still holds the thread and the three workers wait in the queue.
        pool.shutdown();
        assertTrue(pool.isShutdown());
        // Released only after shutdown, so each queued worker runs with isShutDownCalled already
        // set.
        release.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));

        // pendingPost ran exactly once, and shutdown was already set when it did.
        assertEquals(List.of(true), pendingPost.shutDownSeen);
        // Its one post finished the task.
        assertEquals(TASK_COMPLETE, pendingPost.getNextPhase());
        assertTrue(fresh.isShutDownCalled);
        // fresh ran once and was not queued again.
        assertEquals(1, freshRuns.get());
        // Its phase stayed IN_QUEUE: during shutdown, run did nothing for a worker that had not
        // started.
        assertEquals(IN_QUEUE, fresh.getNextPhase());
    }
}
