/*
 * Runs one gateway task through a chain of phases, one phase per run() call, with state.nextPhase
 * recording where the next call resumes. The phases are: report start and check the shared cache
 * for a resumable entry, fetch the task data over HTTP, execute it through the executor registered
 * for the task type, and post the result. Progress is written to the cache after execution so a
 * restarted worker can skip ahead, and every step reports its status to the remote server over the
 * socket connection. Tasks carrying a scheduleJson are split into subtasks that run and post their
 * results one at a time.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;
import com.calvodex.appgateway.server.admin.AgModules;
import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.components.cache.AgCacheProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.server.components.connection.primary.AgSocketConnector;
import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.constants.SocketMessageCategory;
import com.calvodex.appgateway.shared.constants.task.AgJobStyle;
import com.calvodex.appgateway.shared.constants.task.AgTaskState;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;
import com.calvodex.appgateway.shared.dataobjects.task.AgTaskMetaData;
import com.calvodex.appgateway.shared.exceptions.AppGatewayWorkerException;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Helpers;
import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionRunnable;

import java.net.URL;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.json.JSONObject;

import static com.calvodex.appgateway.server.admin.AgModules.PRODUCT_INSTANCE;
import static com.calvodex.appgateway.server.components.core.engine.WorkerPhase.EXECUTE_SUBTASK;
import static com.calvodex.appgateway.server.components.core.engine.WorkerPhase.EXECUTE_TASK;
import static com.calvodex.appgateway.server.components.core.engine.WorkerPhase.FETCH_TASKDATA_FROM_REMOTE;
import static com.calvodex.appgateway.server.components.core.engine.WorkerPhase.IN_QUEUE;
import static com.calvodex.appgateway.server.components.core.engine.WorkerPhase.POST_TASK_RESULT;
import static com.calvodex.appgateway.server.components.core.engine.WorkerPhase.SEND_JOB_TO_POSTQUEUE;
import static com.calvodex.appgateway.server.components.core.engine.WorkerPhase.TASK_COMPLETE;
import static com.calvodex.appgateway.shared.constants.HttpMethod.GET;
import static com.calvodex.appgateway.shared.constants.task.AgTaskSocketMsgTypes.UPDATE_STATUS;
import static com.calvodex.appgateway.shared.constants.task.AgTaskSocketMsgTypes.UPDATE_SUBTASK_STATUS;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.CATEGORY_NOT_FOUND_IN_APPGATEWAY;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.COMPLETED_IN_GATEWAY;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.COMPLETED_IN_GATEWAY_RUNNER;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.EXCEPTION_IN_GATEWAY_INITIALIZE;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.EXCEPTION_IN_GATEWAY_RUNNER;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.IN_WORKER_QUEUE;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.UNABLE_TO_SEND_RESULT_TO_REMOTE;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.WORK_IN_EXECUTION;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.WORK_STARTED;
import static java.util.concurrent.ForkJoinPool.commonPool;

/**
 * Orders workers by bucket and otherwise defers to the base class; state is the object handed to
 * the task executor, so whatever it sets in state is what later phases build on.
 */
class RunnableWorker extends AdaptivePartitionRunnable {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(RunnableWorker.class.getName());
    private static final String REQ_BODY = "reqBody";
    private static final String REQ_HEADER = "reqHeaders";
    /**
     * Shared by every phase object and passed to the executor. Its phase fields, JSON stores and
     * counters carry over from one run() call to the next.
     */
    private final AgWorkerStat state;
    /**
     * Holds the cache entry being built or resumed; doCache writes it back under the task id.
     */
    private JSONObject cacheDOB;
    /**
     * Set only in PreProcessor.execute, and used by the fetch phase, so fetching depends on the
     * IN_QUEUE phase having run first.
     */
    private AppGatewayHttp httpInstance;
    /**
     * Checked at the start of run(); once set, only a pending result post still runs.
     */
    boolean isShutDownCalled;
    long startTime, waitDur, runDur;

    /**
     * The bucket id is passed to the stat object so compareTo can order by it. When the fetch
     * phase is skipped, input comes from the metadata's custom data and the stores are created
     * here, because FetchDataPhase is what would otherwise set them up.
     */
    RunnableWorker(AgTaskMetaData metaData) {
        super(AgWorkExecutorImplList.getGroupId(metaData.taskType()), metaData.taskType(), AgJobStyle.ONE_TO_ONE);
        state = new AgWorkerStat(metaData, bucketId());
        highPriority.set(metaData.isHighPriority());
        isRetry.set(metaData.isRetryTask());
        state.skipFetchPhase = metaData.isSkipFetchPhase();
        if (metaData.isSkipFetchPhase()) {
            state.inputJson = metaData.getCustomData();
            state.tmpJson = new JSONObject();
            state.outJson = new JSONObject();
            cacheDOB = new JSONObject();
        }
    }

    /**
     * Reports IN_WORKER_QUEUE with an empty message.
     */
    void updateTaskStateAsQueue() {
        LOGGER.log(Level.INFO, "updating task state as work in queue " + state.workId);
        updateTaskStatusInRemoteServer(IN_WORKER_QUEUE, "");
    }

    private void updateTaskStatusInRemoteServer(AgTaskState status) {
        updateTaskStatusInRemoteServer(status, "");
    }

    /**
     * Socket send failures are logged and not rethrown, so a lost status update never stops the
     * task itself.
     */
    private void updateTaskStatusInRemoteServer(AgTaskState status, String message) {
        JSONObject dataJson = new JSONObject();
        dataJson.put("taskId", state.workId);
        dataJson.put("agTaskState", status.get());
        dataJson.put("message", message);
        SocketTransportObject workStatusUpdateWSObject = new SocketTransportObject(SocketMessageCategory.TASK, UPDATE_STATUS.name(), dataJson);

        LOGGER.log(Level.INFO, "updating task state in remote server " + dataJson);
        try {
            AgSocketConnector.sendMessage(workStatusUpdateWSObject);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Failed to send task status " + status
                    + " to remote server for taskId " + state.workId + ". Continuing job. " + ex);
        }
    }

    /**
     * Same as the task-level update but also carries the current subTaskId, which executeSubTask
     * sets before each subtask.
     */
    private void updateSubTaskStatusInRemoteServer(AgTaskState status, String message) {

        JSONObject dataJson = new JSONObject();
        dataJson.put("taskId", state.workId);
        dataJson.put("subTaskId", state.subTaskId);
        dataJson.put("agTaskState", status.get());
        dataJson.put("message", message);
        SocketTransportObject workStatusUpdateWSObject = new SocketTransportObject(SocketMessageCategory.TASK, UPDATE_SUBTASK_STATUS.name(), dataJson);
        try {
            AgSocketConnector.sendMessage(workStatusUpdateWSObject);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Failed to send subtask status " + status
                    + " to remote server for taskId " + state.workId
                    + " subTaskId " + state.subTaskId
                    + ". Continuing job. " + ex);
        }
    }

    /**
     * For example, workType "X" and workId 7 give "X_7".
     */
    String getName() {
        return state.workType + "_" + state.workId;
    }

    WorkerPhase getNextPhase() {
        return state.nextPhase;
    }

    /**
     * Counts every send attempt, successful or failed, because both post methods increment it in a
     * finally block.
     */
    int getPostFailureRetryCount() {
        return state.sendFailureRetryCounter.get();
    }

    public Long getTaskId() {
        return state.workId;
    }

    /**
     * Compares bucketId first, so a lower bucket always sorts ahead; only on a tie does the
     * base-class order apply. The cast throws ClassCastException when compared with any other
     * runnable type.
     */
    @Override
    public int compareTo(AdaptivePartitionRunnable other) {
        RunnableWorker worker = (RunnableWorker) other;
        int comparison = Integer.compare(state.bucketId, worker.state.bucketId);

        if (0 == comparison) {
            comparison = super.compareTo(other);
        }

        return comparison;
    }

    @Override
    public void run() {
        runWorkerByItsPhase();
    }

    /**
     * Each call runs only one phase, which sets the next one. For example, a fresh task goes
     * IN_QUEUE, FETCH_TASKDATA_FROM_REMOTE, EXECUTE_TASK, POST_TASK_RESULT and then TASK_COMPLETE
     * over successive calls.
     */
    private void runWorkerByItsPhase() {

        // After shutdown the other phases do nothing and nextPhase is left as it was.
        if (isShutDownCalled) {
            if (POST_TASK_RESULT == state.nextPhase) {
                new PostResultPhase().sendResult();
            }
        } else {
            switch (state.nextPhase) {
                case IN_QUEUE:
                    new PreProcessor().execute();
                    break;
                case FETCH_TASKDATA_FROM_REMOTE:
                    new FetchDataPhase().doFetchAndStore();
                    break;
                case EXECUTE_TASK:
                    new TaskExecution().start();
                    break;
                case POST_TASK_RESULT:
                    new PostResultPhase().sendResult();
                    break;
                // Any other phase, such as TASK_COMPLETE or SEND_JOB_TO_POSTQUEUE after subtasks,
                // lands here and destroys the worker.
                default:
                    handleDefault();
            }
        }
    }

    private void handleDefault() {
        throw new DestroyWorker("No valid phase is present");
    }

    /**
     * Removes only the entry keyed by the task id; the separate postQueue_ entry is removed
     * elsewhere.
     */
    private void clearCache() {
        if (state.cacheInstance.has(state.workId)) {
            state.cacheInstance.remove(state.workId);
        }
    }

    /**
     * Only these five keys are overwritten. Any other key already in cacheDOB is written back as
     * it is, such as DATA_FROM_REMOTE loaded on resume. cacheDOB must already be set, by
     * isDataInCache, by prepareFreshTaskStateObject or, when the fetch phase is skipped, by the
     * constructor.
     */
    private void doCache() {

        cacheDOB.put("WORK_CATEGORY", state.workType);
        cacheDOB.put("TEMP_DATASTORE", state.tmpJson);
        cacheDOB.put("OUTPUT_DATASTORE", state.outJson);
        // These two values are what loadNextThreadPhaseUsingCacheObj and
        // loadWorkerStateFromCacheObj read back. A stored thread phase other than
        // FETCH_TASKDATA_FROM_REMOTE or EXECUTE_TASK makes a later worker discard the entry.
        cacheDOB.put("LASTSUCCESS_EXEC_PHASE", state.execution_index);
        cacheDOB.put("LASTSUCCESS_THREAD_PHASE", state.lastSuccessPhase.phase);

        // The key is the task id as a string.
        state.cacheInstance.putAsync(String.valueOf(state.workId), cacheDOB);
    }

    /**
     * Decides whether the task starts fresh or resumes from the cache entry left by an earlier
     * run.
     */
    private class PreProcessor {

        /**
         * WORK_STARTED is sent as soon as the object is built, before execute runs.
         */
        private PreProcessor() {
            updateTaskStatusInRemoteServer(WORK_STARTED);
        }

        void execute() {

            try {
                state.cacheInstance = AgCacheProvider.get(AgTaskEngine.CORE_CACHE_NAME);
                httpInstance = AppGatewayHttpProvider.getConnectionObject();
                // The checks short-circuit in order: validateCacheData reads cacheDOB, which only
                // isDataInCache loads, and phases are taken only from an entry that passed
                // validation.
                if (isDataInCache() && validateCacheData() && loadNextThreadPhaseUsingCacheObj()) {
                    state.isLoadedFromCache = true;
                    loadWorkerStateFromCacheObj();
                } else {
                    // A missing, mismatched or unusable entry is dropped so the task starts from
                    // IN_QUEUE; a skipped fetch goes straight to execution.
                    clearCache();
                    state.lastSuccessPhase = IN_QUEUE;
                    state.nextPhase = state.skipFetchPhase ? EXECUTE_TASK : FETCH_TASKDATA_FROM_REMOTE;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception occured in executing preProcessor " + ex);
                updateTaskStatusInRemoteServer(EXCEPTION_IN_GATEWAY_INITIALIZE, ex.getMessage());
                // nextPhase is set to the fetch phase before the worker is destroyed.
                state.nextPhase = FETCH_TASKDATA_FROM_REMOTE;
                throw new DestroyWorker(ex);
            }
        }

        private void loadWorkerStateFromCacheObj() {

            // Missing keys fall back to empty stores and an execution index of 0.
            state.inputJson = cacheDOB.has("DATA_FROM_REMOTE") ? cacheDOB.getJSONObject("DATA_FROM_REMOTE") : new JSONObject();
            state.tmpJson = cacheDOB.has("TEMP_DATASTORE") ? cacheDOB.getJSONObject("TEMP_DATASTORE") : new JSONObject();
            state.execution_index = cacheDOB.has("LASTSUCCESS_EXEC_PHASE") ? cacheDOB.getInt("LASTSUCCESS_EXEC_PHASE") : 0;
            state.outJson = cacheDOB.has("OUTPUT_DATASTORE") ? cacheDOB.getJSONObject("OUTPUT_DATASTORE") : new JSONObject();
        }

        private Boolean isDataInCache() {

            if (state.cacheInstance.has(state.workId)) {
                cacheDOB = state.cacheInstance.get(state.workId);
                return true;
            }
            return false;
        }

        private boolean validateCacheData() {
            // An entry without WORK_CATEGORY makes getString throw, which is caught in execute and
            // destroys the worker rather than returning false.
            return (null != cacheDOB && cacheDOB.length() != 0 && state.workType.equals(cacheDOB.getString("WORK_CATEGORY")));
        }

        /**
         * Maps the stored phase to a resume point. A last success at fetch refetches, with
         * nextPhase equal to lastSuccessPhase, which FetchDataPhase uses to detect the resume. A
         * last success at execution jumps straight to posting the cached output. Anything else
         * returns false.
         */
        private Boolean loadNextThreadPhaseUsingCacheObj() {
            WorkerPhase loadedLastSuccessPhase = WorkerPhase.get(cacheDOB.has("LASTSUCCESS_THREAD_PHASE") ? cacheDOB.getInt("LASTSUCCESS_THREAD_PHASE") : 0);
            if (FETCH_TASKDATA_FROM_REMOTE == loadedLastSuccessPhase) {
                state.lastSuccessPhase = FETCH_TASKDATA_FROM_REMOTE;
                state.nextPhase = FETCH_TASKDATA_FROM_REMOTE;
                return true;
            } else if (EXECUTE_TASK == loadedLastSuccessPhase) {
                state.lastSuccessPhase = EXECUTE_TASK;
                state.nextPhase = POST_TASK_RESULT;
                return true;
            }
            return false;
        }
    }

    private class FetchDataPhase {

        /**
         * The partial path runs only on a fetch resume, where both phase fields are
         * FETCH_TASKDATA_FROM_REMOTE. Otherwise the stores are rebuilt from scratch.
         */
        void doFetchAndStore() throws DestroyWorker {

            JSONObject reqJson = doHttpGetRequestAndFetchData();
            if (state.isLoadedFromCache && (state.lastSuccessPhase == state.nextPhase)) {
                updatePartialTaskStateObject(reqJson);
            } else {
                prepareFreshTaskStateObject(reqJson);
            }

            state.lastSuccessPhase = FETCH_TASKDATA_FROM_REMOTE;
            state.nextPhase = EXECUTE_TASK;
        }

        private void prepareFreshTaskStateObject(JSONObject reqJson) {
            LOGGER.log(Level.INFO, "Fetching jobData for taskId " + getTaskId());

            try {
                // getString throws if taskTypeName is absent. That JSONException is not an
                // IllegalAccessException, so it passes through uncaught here.
                if (!Objects.equals(state.workType, reqJson.getString("taskTypeName"))) {
                    updateTaskStatusInRemoteServer(EXCEPTION_IN_GATEWAY_INITIALIZE, "Work getCategory mismatch");
                    throw new IllegalAccessException("work getCategory mismatch.");
                }
                // Resets the execution index and all stores and starts a new cache entry,
                // discarding any earlier progress.
                state.inputJson = reqJson.getJSONObject("agTaskJson");
                state.execution_index = 0;
                state.tmpJson = new JSONObject();
                state.outJson = new JSONObject();
                cacheDOB = new JSONObject();
            } catch (IllegalAccessException ex) {
                LOGGER.log(Level.INFO, "exception occured while fetching taskdata " + ex);
                throw new DestroyWorker(ex);
            }
        }

        private void updatePartialTaskStateObject(JSONObject reqJson) {
            try {
                // On a type mismatch the stale cache entry is deleted before the worker is
                // destroyed, so a later worker starts fresh.
                if (!Objects.equals(state.workType, reqJson.getString("taskTypeName"))) {
                    clearCache();
                    updateTaskStatusInRemoteServer(EXCEPTION_IN_GATEWAY_INITIALIZE, "work getCategory in cache is not matching with the request");
                    throw new IllegalAccessException("work getCategory mismatch. so deleted from cache.");
                }
                state.inputJson = reqJson.getJSONObject("agTaskJson");
                // Keeps the cached tmp and output stores and only replaces the input, minus any
                // subtasks whose results are already queued.
                excludeCompletedSchedules(state.inputJson);
            } catch (IllegalAccessException ex) {
                LOGGER.log(Level.INFO, "Exception occured while updating partial task state " + ex);
                throw new DestroyWorker(ex);
            }
        }

        /**
         * Subtasks whose results were cached under postQueue_<taskId> are not run again. Their
         * cached results are re-offered to the post queue and their ids are removed from
         * scheduleJson.
         */
        private void excludeCompletedSchedules(JSONObject inputJson) {
            if (!inputJson.has("scheduleJson")) {
                return;
            }
            // Works on a copy made through toString, so the iterator removals below change only
            // the copy until it is put back.
            JSONObject scheduleJson = new JSONObject(inputJson.getJSONObject("scheduleJson").toString());
            LOGGER.log(Level.INFO, "schedule job size before excluding completed tasks - " + scheduleJson.length() + "for taskId " + state.workId);
            // Without a postQueue entry, no subtask is excluded and the input is left untouched.
            if (!isTaskIdPresentInQueueCache()) {
                return;
            }
            Iterator<String> iterator = scheduleJson.keys();

            while (iterator.hasNext()) {
                String subTaskId = iterator.next();
                boolean subTaskAlreadyDone = reOfferSubTaskResultToQueue(subTaskId);
                if (subTaskAlreadyDone) {
                    iterator.remove();
                    LOGGER.log(Level.INFO, "removed the subtaskdata from execution since job is already done " + subTaskId);
                }
            }
            // The filtered copy replaces the original scheduleJson in the input.
            inputJson.put("scheduleJson", scheduleJson);
            LOGGER.log(Level.INFO, "schedule job size after excluding completed tasks - " + scheduleJson.length() + "for taskId " + state.workId);
        }

        private boolean isTaskIdPresentInQueueCache() {
            String cacheKey = "postQueue_" + state.workId;
            if (state.cacheInstance.has(cacheKey)) {
                LOGGER.log(Level.INFO, "taskId is already present in postqueue cache...");
                return true;
            }
            return false;
        }

        /**
         * Looks up the subtask id inside the task's postQueue entry. A hit is offered again to
         * BatchPostProcessor.POST_QUEUE and reported as done.
         */
        private boolean reOfferSubTaskResultToQueue(String subTaskId) {
            String cacheKey = "postQueue_" + state.workId;
            if (state.cacheInstance.has(cacheKey)) {

                JSONObject taskData = state.cacheInstance.get(cacheKey);
                JSONObject subTaskData = taskData.optJSONObject(subTaskId);

                if (subTaskData != null) {
                    BatchPostProcessor.POST_QUEUE.offer(subTaskData);
                    LOGGER.log(Level.INFO, "subtaskId is already present in postqueue cache so offering that data to queue ... " + subTaskId);
                    return true;
                }
            }
            return false;
        }

        /**
         * Tries up to three times with a 30 second pause between attempts. A task that always
         * fails waits 60 seconds in total before the worker is destroyed.
         */
        private JSONObject doHttpGetRequestAndFetchData() throws DestroyWorker {
            int attempt = 0;
            int maxAttempts = 3;

            while (attempt < maxAttempts) {
                try {
                    attempt++;
                    // The fetch URL depends on isLoadedFromCache, so a resumed fetch can ask for a
                    // different URL. The connection is closed after each attempt by
                    // try-with-resources.
                    try (AppGatewayURLConnection connection = httpInstance.
                            getUrlConnectionObject(new URL(httpInstance.getFetchUrl(CommandServerDetails.getActiveHttpURL(), state.workId, state.isLoadedFromCache)), GET)) {
                        JSONObject data = connection.getResponseJson();
                        data = httpInstance.parseResultJsonFromResponse(data);
                        if (data.has("agTaskJson")) {
                            return data;
                        } else {
                            // A response without agTaskJson counts as a failed attempt and is
                            // retried like any other exception.
                            throw new NullPointerException(Helpers.Strings.append("No data is received for the task ", taskName(), getTaskId()));
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "Attempt " + attempt + " failed while fetching job data for task " + getTaskId() + ex);

                    if (attempt >= maxAttempts) {
                        LOGGER.log(Level.SEVERE, "All attempts failed for task " + getTaskId());
                        throw new DestroyWorker(ex);
                    }

                    try {
                        Thread.sleep(30000); // 30 seconds sleep
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored before giving up, so callers can still
                        // see that the thread was interrupted.
                        Thread.currentThread().interrupt();
                        throw new DestroyWorker("Retry interrupted for task " + getTaskId());
                    }
                }
            }
            throw new DestroyWorker("Unexpected failure in doHttpGetRequestAndFetchData");
        }
    }

    private class TaskExecution {

        private final AppgatewayTaskExecutor solutionProvider;

        private TaskExecution() {
            try {
                // An unknown or uninstantiable type reports CATEGORY_NOT_FOUND_IN_APPGATEWAY and
                // destroys the worker before any execution.
                this.solutionProvider = AgWorkExecutorImplList.getExecutor(state.workType);
                updateTaskStatusInRemoteServer(WORK_IN_EXECUTION);
            } catch (InstantiationException | IllegalAccessException ex) {
                LOGGER.log(Level.INFO, "Exception occured in taskExecution " + ex);
                updateTaskStatusInRemoteServer(CATEGORY_NOT_FOUND_IN_APPGATEWAY);
                throw new DestroyWorker(ex);
            }
        }

        void start() {
            try {
                doPreProcess();

                // A scheduleJson splits the task into subtasks, each executed and posted on its
                // own. Without one, the task runs once and its result waits for the
                // POST_TASK_RESULT phase.
                if (state.inputJson.has("scheduleJson")) {
                    LOGGER.log(Level.INFO, "inputJson length - " + state.inputJson.getJSONObject("scheduleJson").length() + "for taskId " + state.workId);
                    startSubTaskExecution(state.inputJson);
                } else {
                    solutionProvider.execute(state);
                    updateTaskStatusInRemoteServer(COMPLETED_IN_GATEWAY_RUNNER);

                    // The request body is built before caching, so OUTPUT_DATASTORE holds the
                    // wrapped request. A resume at POST_TASK_RESULT then posts it without
                    // executing again.
                    buildRequestBody();
                    state.lastSuccessPhase = EXECUTE_TASK;
                    state.nextPhase = POST_TASK_RESULT;
                    doCache();
                    updateTaskStatusInRemoteServer(COMPLETED_IN_GATEWAY);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception occured while executing tasks for taskId " + state.workId);
                LOGGER.log(Level.INFO, ex.getMessage());
                updateTaskStatusInRemoteServer(EXCEPTION_IN_GATEWAY_RUNNER, ex.getMessage());
                throw new DestroyWorker(ex);
            }
        }

        synchronized void startSubTaskExecution(JSONObject inputJson) {

            // Runs on the common ForkJoin pool, but join below blocks this worker until every
            // subtask has finished, so the subtasks run one after another rather than in parallel
            // with the worker.
            CompletableFuture<Void> subTaskPromise = CompletableFuture.runAsync(() -> {
                try {
                    // Iterates a copy so the input's scheduleJson is not changed while subtasks
                    // replace state.inputJson.
                    JSONObject scheduleJson = new JSONObject(inputJson.getJSONObject("scheduleJson").toString());
                    LOGGER.info("schedule job size - " + scheduleJson.length());

                    Iterator<String> iterator = scheduleJson.keys();
                    JSONObject tempJson = new JSONObject();
                    String lastSubTaskId = null;

                    while (iterator.hasNext()) {
                        String key = iterator.next();

                        LOGGER.info("Processing key: " + key + " for taskId " + state.workId);

                        // remote login subtasks are held back and run last
                        if (scheduleJson.getJSONObject(key).has("isRemoteLoginAccount") && scheduleJson.getJSONObject(key).optBoolean("isRemoteLoginAccount")) {
                            tempJson.put(key, scheduleJson.getJSONObject(key));
                            lastSubTaskId = key;
                            continue;
                        }

                        try {
                            // This counts as last only when no remote login subtask is held back.
                            // Otherwise the held-back ones run after the loop, and the last one
                            // held back becomes the last.
                            boolean isLastSubTask = !iterator.hasNext();

                            // Keys X, Y(remote), Z: X runs with false, Y is held back, and Z is
                            // the final key but runs with false because tempJson is not empty. Y
                            // then runs last with true.
                            if (isLastSubTask && tempJson.isEmpty()) {
                                LOGGER.info("going to execute last task for taskId - " + state.workId);
                                executeSubTask(scheduleJson.getJSONObject(key), key, true);
                                clearCache();
                            } else {
                                executeSubTask(scheduleJson.getJSONObject(key), key, false);
                            }
                        } catch (Exception ex) {
                            LOGGER.info("Error executing subtask for key: " + ex);
                            updateSubTaskStatusInRemoteServer(EXCEPTION_IN_GATEWAY_RUNNER, ex.getMessage());
                            throw new DestroyWorker(ex);
                        }
                    }

                    // Handle any remaining tempJson (for example, RL tasks); the last held back runs last
                    if (!tempJson.isEmpty() && lastSubTaskId != null) {
                        for (String heldKey : tempJson.keySet()) {
                            if (!heldKey.equals(lastSubTaskId)) {
                                executeSubTask(tempJson.getJSONObject(heldKey), heldKey, false);
                            }
                        }
                        executeSubTask(tempJson.getJSONObject(lastSubTaskId), lastSubTaskId, true);
                        LOGGER.info("completed execution for taskId - " + state.workId);
                    }
                } catch (Exception e) {
                    LOGGER.info("Exception occured while executing subtasks for subtaskId " + state.subTaskId);
                    LOGGER.exception(e);
                    updateSubTaskStatusInRemoteServer(EXCEPTION_IN_GATEWAY_RUNNER, e.getMessage());
                    throw new DestroyWorker(e);
                }
            }, commonPool());

            // join rethrows a DestroyWorker from inside as a CompletionException, which start
            // catches.
            subTaskPromise.join(); // Wait for the task to complete

            LOGGER.info("Thread Task completed for taskId " + getTaskId());
        }

        /**
         * Reuses the shared state for each subtask, swapping in its id and input, and posts its
         * result straight away instead of waiting for a later phase.
         */
        void executeSubTask(JSONObject subTaskJson, String key, boolean isLastSubTask) {
            // The schedule key must parse as a long, otherwise NumberFormatException ends the
            // subtask run.
            state.setSubTaskId(Long.valueOf(key));
            state.inputJson = subTaskJson;
            solutionProvider.execute(state);
            updateSubTaskStatusInRemoteServer(COMPLETED_IN_GATEWAY_RUNNER, "");
            buildRequestBody(isLastSubTask);
            // The flag is stored under the task id, so each subtask overwrites the previous value.
            state.isLastSubTask.put(String.valueOf(state.workId), isLastSubTask);
            state.lastSuccessPhase = EXECUTE_SUBTASK;
            state.nextPhase = SEND_JOB_TO_POSTQUEUE;
            // Caches progress after each subtask. If the worker dies between subtasks, the next
            // worker resumes from this entry.
            doCache();
            updateSubTaskStatusInRemoteServer(COMPLETED_IN_GATEWAY, "");
            new PostResultPhase().sendResultForSubtasks();
            // After the last subtask both the task's cache entry and its postQueue_ entry are
            // removed, so a rerun starts fresh.
            if (isLastSubTask) {
                clearCache();
                removeResultDataFromQueue();
            }

        }

        private void removeResultDataFromQueue() {
            String cacheKey = "postQueue_" + state.workId;
            if (state.cacheInstance.has(cacheKey)) {
                state.cacheInstance.remove(cacheKey);
            }
        }

        private void buildRequestBody() {
            buildRequestBody(false);
        }

        /**
         * Combines the executor's result with task identifiers. For example, workId 7, subtask 12,
         * last, type X gives reqBody {taskId:7, subTaskId:12, isLastSubTask:true,
         * taskTypeName:"X", resultData:{X:...}}. reqHeaders is added only when the executor
         * returns non-empty headers.
         */
        private void buildRequestBody(boolean isLastSubTask) {

            TaskResultDO data = solutionProvider.buildResultForPostRequest(state.outJson, state.tmpJson);
            JSONObject finalOutJson = new JSONObject();

            if (null != data.getHeaderJson() && data.getHeaderJson().length() != 0) {
                finalOutJson.put(REQ_HEADER, data.getHeaderJson());
            }
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("taskId", state.workId);

            if (state.subTaskId != null) {
                bodyJson.put("subTaskId", state.subTaskId);
            }

            // The flag is written only when true, so a missing isLastSubTask means not last.
            if (isLastSubTask) {
                bodyJson.put("isLastSubTask", isLastSubTask);
            }

            bodyJson.put("taskTypeName", state.workType);
            // A null body falls back to the raw outJson.
            bodyJson.put("resultData", new JSONObject().put(state.workType, Optional.ofNullable(data.getBodyJson()).orElse(state.outJson)));
            finalOutJson.put(REQ_BODY, bodyJson);
            // outJson is replaced by the whole request, so the executor's raw output is no longer
            // kept here.
            state.outJson = finalOutJson;
        }

        /**
         * On a cache resume, preprocessing has already run and is skipped. Otherwise the cache is
         * written only when the executor reports true.
         */
        private void doPreProcess() throws AppGatewayWorkerException {

            if (state.isLoadedFromCache) {
                return;
            }
            if (solutionProvider.preProcessData(state)) {
                doCache();
            }
        }
    }

    private class PostResultPhase {

        /**
         * On failure nextPhase stays POST_TASK_RESULT, so a later run() call retries the post;
         * this is also the only phase run after shutdown.
         */
        private void sendResult() {

            try {
                PRODUCT_INSTANCE.sendTaskResultToServer(
                        state.outputJson(),
                        state
                );
                // Success ends the task and drops its cache entry, so nothing can resume it.
                state.nextPhase = TASK_COMPLETE;
                state.lastSuccessPhase = POST_TASK_RESULT;
                clearCache();
            } catch (Exception ex) {
                LOGGER.info("Exception occured while sending result to server -- " + ex);
                LOGGER.exception(ex);
                updateTaskStatusInRemoteServer(UNABLE_TO_SEND_RESULT_TO_REMOTE);
            } finally {
                state.sendFailureRetryCounter.incrementAndGet();
            }
        }

        /**
         * Failures are reported for the current subtask only and are not rethrown, so the
         * remaining subtasks still run.
         */
        private void sendResultForSubtasks() {

            try {
                AgModules.PRODUCT_INSTANCE.sendResultsForSubTasks(state);
                state.nextPhase = TASK_COMPLETE;
            } catch (Exception ex) {
                LOGGER.info("Exception occured while sending result to server -- " + ex);
                LOGGER.exception(ex);
                updateSubTaskStatusInRemoteServer(UNABLE_TO_SEND_RESULT_TO_REMOTE, "");
            } finally {
                // Shares the counter with whole-task posts, so it counts subtask sends as well.
                state.sendFailureRetryCounter.incrementAndGet();
            }
        }
    }

}
