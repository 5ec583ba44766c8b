/*
 * Runs one sub-job of a many-to-many task as a partition-pool runnable, reporting each stage to
 * the remote server over the socket connector. Its input comes either from the metadata's custom
 * data or from a per-task entry in AgTaskData.taskInputJson, which the first sub-job to need it
 * fills by HTTP and later sub-jobs reuse. After style-specific input processing it runs the type's
 * executor, wraps the result as a request body, and caches the temp and output stores under the
 * sub-job id. It then sends the result through AgModules.PRODUCT_INSTANCE. Setup, fetch and
 * execution failures are thrown as DestroyWorker, which stops the remaining phases.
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
import com.calvodex.appgateway.server.components.task.InputJsonProcessor;
import com.calvodex.appgateway.server.components.task.InputJsonProcessorFactory;
import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.constants.SocketMessageCategory;
import com.calvodex.appgateway.shared.constants.task.AgJobStyle;
import com.calvodex.appgateway.shared.constants.task.AgTaskSocketMsgTypes;
import com.calvodex.appgateway.shared.constants.task.AgTaskState;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;
import com.calvodex.appgateway.shared.dataobjects.task.AgTaskMetaData;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Helpers;
import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionRunnable;

import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Thread task with multiple phases. Useful when jobs with multiple blocking IO tasks
 */
public class AgManyToManyTaskRunner extends AdaptivePartitionRunnable {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger
            .getLogger(AgManyToManyTaskRunner.class.getName());

    /**
     * Per-sub-job state passed to the executor and the input processor; its JSON stores are set
     * either in the constructor or in fetchJobData.
     */
    private final AgWorkerStat state;

    /**
     * Snapshot written to the cache by doCache; it is created in the constructor when the fetch is
     * skipped and in fetchJobData otherwise, so one of them must run before doCache.
     */
    private JSONObject cacheDOB;

    private AppGatewayHttp httpInstance;
    private AppgatewayTaskExecutor solutionProvider;

    /**
     * The state uses bucketId() from the superclass, which the super call has already set up; when
     * the fetch is skipped, the metadata's custom data becomes the input directly.
     */
    AgManyToManyTaskRunner(AgTaskMetaData data, String subJobId) {
        super(AgWorkExecutorImplList.getGroupId(data.taskType()),
                data.taskType(), AgJobStyle.MANY_TO_MANY
        );
        this.state = new AgWorkerStat(data, this.bucketId(), subJobId);
        if (data.isSkipFetchPhase()) {
            this.state.inputJson = data.getCustomData();
            this.state.tmpJson = new JSONObject();
            this.state.outJson = new JSONObject();
            this.cacheDOB = new JSONObject();
        }
    }

    String getSubJobId() {
        return this.state.multiThreaded_subJobId;
    }

    Long getTaskId() {
        return this.state.workId;
    }

    void updateSubJobStatusInRemoteServer(AgTaskState status) {
        this.updateSubJobStatusInRemoteServer(status, "");
    }

    /**
     * Each update carries the task id, sub-job id, state code and message; the one-argument form
     * sends an empty message.
     */
    private void updateSubJobStatusInRemoteServer(AgTaskState status, String message) {
        JSONObject dataJson = new JSONObject();
        dataJson.put("taskId", this.state.workId);
        dataJson.put("subJobId", this.state.multiThreaded_subJobId);
        dataJson.put("agTaskState", status.get());
        dataJson.put("message", message);
        SocketTransportObject workStatusUpdateWSObject = new SocketTransportObject(
                SocketMessageCategory.TASK,
                AgTaskSocketMsgTypes.UPDATE_MANYTOMANY_SUBJOBSTATUS.name(), dataJson);
        AgSocketConnector.sendMessage(workStatusUpdateWSObject);
    }

    @Override
    public void run() {
        this.runAllPhases();
    }

    /**
     * Phases run in a fixed order: preProcess sets up the cache and HTTP instance that the fetch
     * and execute phases use. When the fetch is skipped, the JSON stores and cacheDOB are the
     * ones the constructor set.
     */
    private void runAllPhases() {
        LOGGER.info("In runAllphases for subJobId " + this.state.multiThreaded_subJobId);
        this.preProcess();
        if (!this.state.isSkipFetchPhase()) {
            this.fetchJobData();
        }

        this.executeTask();
        this.sendResult();
    }

    private void preProcess() {
        try {
            LOGGER.info("In preprocess for subJobId " + this.state.multiThreaded_subJobId);
            // WORK_STARTED is sent before the cache and HTTP instance exist; if obtaining them
            // fails, EXCEPTION_IN_GATEWAY_INITIALIZE follows and DestroyWorker stops the remaining
            // phases.
            this.updateSubJobStatusInRemoteServer(AgTaskState.WORK_STARTED);
            this.state.cacheInstance = AgCacheProvider.get(AgTaskEngine.CORE_CACHE_NAME);
            this.httpInstance = AppGatewayHttpProvider.getConnectionObject();
        } catch (Exception exception) {
            LOGGER.log(Level.INFO,
                    "Exception occurred in executing manyToMany preProcessor " + exception);
            this.updateSubJobStatusInRemoteServer(
                    AgTaskState.EXCEPTION_IN_GATEWAY_INITIALIZE, exception.getMessage());
            throw new DestroyWorker(exception);
        }
    }

    private void fetchJobData() {
        try {
            JSONObject reqJson = this.constructReqAndGetData();
            LOGGER.info("JobData for subJobId " + this.state.multiThreaded_subJobId + " "
                    + reqJson);
            // The shared response must belong to the same task type this runner was built for; a
            // mismatch is reported and the worker is destroyed.
            if (!Objects.equals(this.state.workType, reqJson.getString("taskTypeName"))) {
                this.updateSubJobStatusInRemoteServer(
                        AgTaskState.EXCEPTION_IN_GATEWAY_INITIALIZE, "Work getCategory mismatch");
                throw new IllegalAccessException("work getCategory mismatch.");
            }
            // Re-parsing the string gives this sub-job its own copy, so changes made later by the
            // processor or executor do not reach the shared map entry that other sub-jobs read.
            this.state.inputJson = new JSONObject(
                    reqJson.getJSONObject("agTaskJson").toString()
            );
            this.state.execution_index = 0;
            this.state.tmpJson = new JSONObject();
            this.state.outJson = new JSONObject();
            this.cacheDOB = new JSONObject();
        } catch (IllegalAccessException exception) {
            LOGGER.log(Level.INFO, "exception occurred while fetching taskData " + exception);
            throw new DestroyWorker(exception);
        }
    }

    /**
     * The lock is this runner, so it does not order runners against each other; computeIfAbsent
     * returns an existing entry for the task id and calls the server only when none is present.
     */
    private synchronized JSONObject constructReqAndGetData() {
        return AgTaskData.taskInputJson.computeIfAbsent(this.state.workId, (workId) -> {
            try {
                LOGGER.info("Fetching data since no data available in JVM  for subJobId "
                        + this.state.multiThreaded_subJobId);
                JSONObject data = fetchDataFromServer();
                // If the fetch throws, computeIfAbsent records no entry, so a later sub-job of the
                // same task tries the fetch again.
                AgTaskData.isTaskDataSet.put(workId, true);
                return data;
            } catch (Exception exception) {
                LOGGER.info("Exception occurred while fetching ManyToMany Job data");
                throw new DestroyWorker(exception);
            }
        });
    }

    private JSONObject fetchDataFromServer() {
        try (AppGatewayURLConnection connection = this.httpInstance.getUrlConnectionObject(
                new URL(this.httpInstance.getFetchUrl(CommandServerDetails.getActiveHttpURL(),
                        this.state.workId, this.state.isLoadedFromCache
                )), HttpMethod.GET)) {

            JSONObject data = connection.getResponseJson();
            data = this.httpInstance.parseResultJsonFromResponse(data);
            LOGGER.info("fetched task data for taskId " + this.state.workId + "for subtask "
                    + this.state.multiThreaded_subJobId + " " + AgTaskData.isTaskDataSet);
            // A missing agTaskJson is caught below and becomes a DestroyWorker with a generic
            // message; the original cause appears only in the log.
            if (!data.has("agTaskJson")) {
                throw new NullPointerException(Helpers.Strings
                            .append("No data is received for the task ", this.taskName(),
                                    this.state.workId
                            )
                );
            }
            return data;
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "failed while fetching job data for task " + exception);
            throw new DestroyWorker("Unexpected failure in doHttpGetRequestAndFetchData");
        }
    }

    private void executeTask() {
        try {
            LOGGER.info("In Executing task for subJobId " + this.state.multiThreaded_subJobId);
            this.solutionProvider = AgWorkExecutorImplList.getExecutor(this.state.workType);
            this.updateSubJobStatusInRemoteServer(AgTaskState.WORK_IN_EXECUTION);
            // When preProcessData returns true, the stores are cached before execution, so a
            // snapshot exists even if execute later fails.
            if (this.solutionProvider.preProcessData(this.state)) {
                this.doCache();
            }
            InputJsonProcessor processor = InputJsonProcessorFactory
                    .getProcessor(this.state.jobStyle);
            // The processor rewrites the input only for the MANY_TO_MANY style; other styles pass
            // the input to the executor unchanged.
            if (this.state.jobStyle.equals(AgJobStyle.MANY_TO_MANY)) {
                this.state.inputJson = processor.process(this.state.inputJson, this.state);
            }
            this.solutionProvider.execute(this.state);
            this.buildRequestBody();
            this.updateSubJobStatusInRemoteServer(AgTaskState.COMPLETED_IN_GATEWAY_RUNNER);
            // Cached again after buildRequestBody, so OUTPUT_DATASTORE now holds the wrapped
            // reqBody form.
            this.doCache();
        } catch (InstantiationException | IllegalAccessException exception) {
            LOGGER.log(Level.INFO, "Exception occurred in taskExecution " + exception);
            this.updateSubJobStatusInRemoteServer(AgTaskState.CATEGORY_NOT_FOUND_IN_APPGATEWAY);
            throw new DestroyWorker(exception);
        }
    }

    private void sendResult() {
        try {
            AgModules.PRODUCT_INSTANCE
                    .sendTaskResultToServer(this.state.outputJson(), this.state);
            // Phases are advanced and the cache entry removed only after a successful send, so a
            // failed send leaves the cached snapshot in place.
            this.state.nextPhase = WorkerPhase.TASK_COMPLETE;
            this.state.lastSuccessPhase = WorkerPhase.POST_TASK_RESULT;
            this.clearCache();
        } catch (Exception exception) {
            LOGGER.info("Exception occurred while sending result to server -- " + exception);
            LOGGER.exception(exception);
            this.updateSubJobStatusInRemoteServer(AgTaskState.UNABLE_TO_SEND_RESULT_TO_REMOTE);
        } finally {
            // Incremented after every send attempt, whether it succeeded or failed.
            this.state.sendFailureRetryCounter.incrementAndGet();
        }
    }

    private static final String REQ_HEADER = "reqHeaders";

    /**
     * Builds the same header/body wrapper as a single-job result, adding subJobId and jobStyle
     * when a sub-job id is present. The wrapper replaces outJson.
     */
    private void buildRequestBody() {
        TaskResultDO data = this.solutionProvider.buildResultForPostRequest(
                this.state.outJson, this.state.tmpJson
        );

        JSONObject finalOutJson = new JSONObject();
        if (null != data.getHeaderJson() && data.getHeaderJson().length() != 0) {
            finalOutJson.put(REQ_HEADER, data.getHeaderJson());
        }

        JSONObject bodyJson = new JSONObject();
        bodyJson.put("taskId", this.state.workId);
        // This is to handle sub tasks by identifying each sub task, and return the data differently.
        if (this.state.multiThreaded_subJobId != null) {
            bodyJson.put("subJobId", this.state.multiThreaded_subJobId);
            bodyJson.put("jobStyle", this.state.jobStyle);
        }
        bodyJson.put("taskTypeName", this.state.workType);
        bodyJson.put("resultData", new JSONObject()
                .put(this.state.workType, Optional.ofNullable(data.getBodyJson())
                        .orElse(this.state.outJson)));

        finalOutJson.put("reqBody", bodyJson);
        this.state.outJson = finalOutJson;
    }

    private void clearCache() {

        // String.valueOf turns a null sub-job id into "null", which matches the key doCache writes
        // in that case.
        if (this.state.cacheInstance.has(String.valueOf(this.state.multiThreaded_subJobId))) {
            this.state.cacheInstance.remove(String.valueOf(this.state.multiThreaded_subJobId));
        }
    }

    private void doCache() {
        this.cacheDOB.put("WORK_CATEGORY", this.state.workType);
        this.cacheDOB.put("TEMP_DATASTORE", this.state.tmpJson);
        this.cacheDOB.put("OUTPUT_DATASTORE", this.state.outJson);

        // Keyed by sub-job id, so each sub-job of a task has its own cache entry; the write is
        // asynchronous.
        this.state.cacheInstance.putAsync(String.valueOf(this.state.multiThreaded_subJobId),
                this.cacheDOB
        );
    }

}
