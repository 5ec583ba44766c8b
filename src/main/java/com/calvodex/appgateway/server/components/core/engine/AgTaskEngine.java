package com.calvodex.appgateway.server.components.core.engine;

import com.calvodex.appgateway.server.admin.AgModules;
import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.components.cache.AgCacheProvider;
import com.calvodex.appgateway.shared.constants.task.AgTaskState;
import com.calvodex.appgateway.shared.dataobjects.task.AgTaskMetaData;
import com.calvodex.appgateway.shared.exceptions.AppGatewayRuntimeException;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionPolicy;

import java.util.Objects;
import java.util.logging.Level;

import javax.naming.ConfigurationException;

import org.json.JSONArray;

/**
 * Static holder of the task thread pool. Every submit path returns without doing anything when the
 * pool is absent or shut down.
 */
public class AgTaskEngine {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger
        .getLogger(AgTaskEngine.class.getName()
    );

    /**
     * Name of the shared cache that runners fetch as their core cache; it is created when this
     * class loads.
     */
    public static final String CORE_CACHE_NAME = "ufrmbxb";

    /**
     * Thread pool that executes tasks.
     */

    protected static AgTaskPoolExecutor threadPoolExecutor;

    /**
     * Static constructor
     * initializes cache, and messageObject handler
     */
    static {
        // Runs at class load. A failure becomes AppGatewayRuntimeException, which fails class
        // initialization, so later use of AgTaskEngine throws NoClassDefFoundError.
        try {
            addMessageHandlers();
            AgCacheProvider.get(CORE_CACHE_NAME);
        } catch (Exception exception) {
            throw new AppGatewayRuntimeException(exception);
        }
    }

    /**
     * policy of the task thread pool.
     */
    private static AdaptivePartitionPolicy threadPoolPolicy;

    /**
     * builds the `threadPoolPolicy`
     *
     * @return built policy
     * @throws ConfigurationException
     */
    private static AdaptivePartitionPolicy buildPolicy() throws ConfigurationException {
        // The configurator is sized by the number of work categories.
        AgCorePolicyConfigurator configurator =
                AgCorePolicyConfigurator.getNewInstance(AgWorkExecutorImplList.getCategoryCount());
        // sets the partition values based on resource available
        AgCoreOptimizer.getPartitionValues(configurator);
        configurator.setPriorityPreemption(true);
        configurator.setKeepAliveTime(AgProps.AG_CORE_POOL_IDLE_TIMEOUT);

        return configurator.buildPolicy();
    }

    /**
     * Initializes all the inbound message handlers
     */
    private static void addMessageHandlers() {
        AgModules.PRODUCT_INSTANCE.initIncomingMessageHandlers();
    }

    public static void submitManyToManyJobs(AgTaskMetaData metaData) {
        // Jobs submitted before loadEngine or after stopEngine are dropped without logging.
        if (Objects.isNull(threadPoolExecutor) || threadPoolExecutor.isShutdown()) {
            return;
        }
        JSONArray subJobIdsArray = metaData.getSubJobsIdArray();
        for (Object subJobId : subJobIdsArray) {
            try {
                LOGGER.info("submitting jobs for subTaskId " + subJobId);
                AgManyToManyTaskRunner runner
                        = new AgManyToManyTaskRunner(metaData, (String) subJobId);
                threadPoolExecutor.submitNewSubJobTask(runner);
                runner.updateSubJobStatusInRemoteServer(AgTaskState.IN_WORKER_QUEUE);
            } catch (Exception exception) {
                LOGGER.exception(exception);
            }
        }
    }

    /**
     * validate and restart thread pools and schedulers.
     *
     * @throws ConfigurationException if unable to configure thread pool
     */
    protected static void checkTaskPool() throws ConfigurationException {
        // A shut-down pool is replaced by a new one built from a fresh policy, so this also
        // restarts the engine after stopEngine.
        if (Objects.isNull(threadPoolExecutor) || threadPoolExecutor.isShutdown()) {
            threadPoolExecutor = new AgTaskPoolExecutor(buildPolicy());
        }

        // The batch result scheduler is restarted only if it exists and has stopped. One that was
        // never created is left as it is.
        if (BatchPostProcessor.getInstance().resultExecutor != null) {
            if (BatchPostProcessor.getInstance().resultExecutor.isTerminated() ||
                    BatchPostProcessor.getInstance().resultExecutor.isShutdown()) {
                LOGGER.log(Level.INFO,
                        "scheduler has been terminated,restarting it ");
                BatchPostProcessor.getInstance().scheduleBatchProcessorDaemon();
            }
        }
    }

    /**
     * Submits a task to a thread pool.
     * If thread pool is terminated, no task will be submitted.
     *
     * @param metaData task to submit
     */
    public static void submit(AgTaskMetaData metaData) {
        if (Objects.isNull(threadPoolExecutor) || threadPoolExecutor.isShutdown()) {
            return;
        }
        try {
            RunnableWorker worker = new RunnableWorker(metaData);
            threadPoolExecutor.submitNewTask(worker);
            worker.updateTaskStateAsQueue();
        } catch (Exception exception) {
            LOGGER.exception(exception);
        }
    }

    /**
     * Makes the engine ready for action.
     *
     * @throws ConfigurationException
     */
    public static void loadEngine() throws ConfigurationException {
        checkTaskPool();
    }

    /**
     * Same as {@link #loadEngine()} method.
     *
     * @throws ConfigurationException
     */
    protected static void startEngine() throws ConfigurationException {
        checkTaskPool();
    }

    /**
     * Shuts down the thread pool, so tasks submitted after this
     * will not be accepted.
     */
    public static void stopEngine() {
        if (Objects.isNull(threadPoolExecutor)) {
            return;
        }
        LOGGER.info(
            "MAIN POOL MAX PARALLEL COUNT :", threadPoolExecutor.getThrottleMax()
        );

        threadPoolExecutor.shutdown();
    }
}
