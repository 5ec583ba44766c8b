package com.calvodex.appgateway.server.components.core.engine;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.threads.AppGatewayThreadFactory;
import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionPolicy;
import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import static com.calvodex.appgateway.server.components.core.engine.WorkerPhase.TASK_COMPLETE;

/**
 * The task thread pool. Tasks (RunnableWorker) and sub jobs (AgManyToManyTaskRunner) wait in two
 * separate queues, each served by at most getThrottleMax() threads. A RunnableWorker does one
 * phase per run and goes back into its queue until it is complete; a sub job runs once.
 */
class AgTaskPoolExecutor {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgTaskPoolExecutor.class.getName());

    private final int throttleMax;
    private final ThreadPoolExecutor taskPool;
    private final ThreadPoolExecutor subJobPool;
    /**
     * Held while a worker is put back into the task queue and while shutdown marks the queue, so
     * no worker slips back in unmarked.
     */
    private final Object requeueLock = new Object();

    AgTaskPoolExecutor(AdaptivePartitionPolicy policy) {
        throttleMax = policy.partitions() * policy.threadsPerPartition();
        taskPool = new PhasePool("ag-task", policy);
        subJobPool = new PhasePool("ag-subjob", policy);
        LOGGER.info("Task pool built:", policy);
    }

    void submitNewTask(RunnableWorker worker) {
        taskPool.execute(worker);
    }

    void submitNewSubJobTask(AgManyToManyTaskRunner runner) {
        subJobPool.execute(runner);
    }

    boolean isShutdown() {
        return taskPool.isShutdown();
    }

    int getThrottleMax() {
        return throttleMax;
    }

    /**
     * The queued tasks run once more with isShutDownCalled set, so only a pending result post is
     * done; running tasks finish their phase and are not run again. Queued sub jobs have not
     * started and are dropped.
     */
    void shutdown() {
        List<Runnable> held = new ArrayList<>();
        synchronized (requeueLock) {
            taskPool.getQueue().drainTo(held);
            for (Runnable runnable : held) {
                ((RunnableWorker) runnable).isShutDownCalled = true;
                taskPool.execute(runnable);
            }
            taskPool.shutdown();
        }
        LOGGER.info("Task pool shut down;", held.size(), "queued tasks get their last run");

        List<Runnable> dropped = new ArrayList<>();
        subJobPool.getQueue().drainTo(dropped);
        subJobPool.shutdown();
        for (Runnable runnable : dropped) {
            AgManyToManyTaskRunner runner = (AgManyToManyTaskRunner) runnable;
            LOGGER.info("Shutdown: dropped queued sub job", runner.getSubJobId(), "of task", runner.getTaskId());
        }
    }

    /**
     * After a run without error: a complete worker is done; one that passed the post retry limit
     * is given up; any other goes back into the queue unless the pool is shut down.
     */
    private void runAgainOrRetire(RunnableWorker worker) {
        if (TASK_COMPLETE == worker.getNextPhase()) {
            LOGGER.info("Task complete:", worker.getName());
            return;
        }
        if (worker.getPostFailureRetryCount() > AgProps.MAX_POST_FAILURE_RETRY) {
            LOGGER.log(Level.WARNING, "Giving up on " + worker.getName() + " after "
                    + worker.getPostFailureRetryCount() + " attempts to post its result");
            return;
        }
        synchronized (requeueLock) {
            if (taskPool.isShutdown()) {
                LOGGER.info("Task pool is shut down; not running", worker.getName(), "again at", worker.getNextPhase());
                return;
            }
            taskPool.execute(worker);
        }
    }

    private class PhasePool extends ThreadPoolExecutor {

        /**
         * The queue is unbounded and never refuses a job, so the pool runs up to throttleMax core
         * threads, and idle ones end after the keep-alive. With priority preemption the queue
         * takes jobs in their compareTo order, else first come first served.
         */
        PhasePool(String name, AdaptivePartitionPolicy policy) {
            super(throttleMax, throttleMax, policy.keepAliveMillis(), TimeUnit.MILLISECONDS,
                    policy.priorityPreemption() ? new PriorityBlockingQueue<>() : new LinkedBlockingQueue<>(),
                    quietThreads(AppGatewayThreadFactory.getInstance(name)));
            allowCoreThreadTimeOut(true);
        }

        @Override
        protected void afterExecute(Runnable runnable, Throwable thrown) {
            AdaptivePartitionRunnable job = (AdaptivePartitionRunnable) runnable;
            if (null != thrown) {
                LOGGER.exception(thrown, "Dropped " + job.jobStyle() + " job " + job.taskName() + " after it threw");
            } else if (runnable instanceof RunnableWorker) {
                runAgainOrRetire((RunnableWorker) runnable);
            }
        }
    }

    /**
     * A job that throws ends its thread after afterExecute has logged it; the thread's own handler
     * would print it a second time.
     */
    private static ThreadFactory quietThreads(ThreadFactory factory) {
        return runnable -> {
            Thread thread = factory.newThread(runnable);
            thread.setUncaughtExceptionHandler((t, e) -> { });
            return thread;
        };
    }
}
