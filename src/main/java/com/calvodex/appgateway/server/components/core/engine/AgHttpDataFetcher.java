/*
 * Fetches a batch of jobs over HTTP and, for each job, fetches its task input, runs the executor
 * registered for its type, and posts the result back to the active server. Jobs run one after
 * another on the calling thread. The job-list call stores the connection object that the per-job
 * task fetches then reuse. The state and solutionProvider fields are replaced for each job, and
 * the helper methods read them directly. So each job goes through its steps in this order: fetch
 * task data, execute, build the request body, post.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;
import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.exceptions.AppGatewayWorkerException;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Helpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgHttpDataFetcher {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger
        .getLogger(AgHttpDataFetcher.class.getName());

    /**
     * Set by doHttpGetRequestAndFetchJobData and reused for every task-data fetch in the batch;
     * sendResult obtains its own connection object instead.
     */
    private AppGatewayHttp httpInstance;

    /**
     * Job currently in progress, replaced at the start of each job; getFetchUrl, buildRequestBody,
     * buildConnObject and doOutput read this field, not a parameter.
     */
    private AgHttpWorkState state;

    /**
     * Chosen per job from its workType; startJob and buildRequestBody both use the one set for the
     * current job.
     */
    private AppgatewayTaskExecutor solutionProvider;

    /**
     * Keys under which buildRequestBody stores the body and optional headers in outJson;
     * buildConnObject and doOutput read them back.
     */
    private static final String REQ_BODY = "reqBody";
    private static final String REQ_HEADER = "reqHeaders";

    public void fetchAllTasks() throws Exception {
        JSONArray jobData = doHttpGetRequestAndFetchJobData();
        // A job whose data cannot be fetched is skipped. A job that throws is rethrown as a
        // RuntimeException, which ends forEach, so the remaining jobs in this batch are not
        // processed.
        jobData.forEach(
            jobObject -> {
                try {
                    // Each element must be a JSONObject holding taskId and taskTypeName, because
                    // the constructor reads them with getLong and getString.
                    this.state = new AgHttpWorkState((JSONObject) jobObject);
                    JSONObject taskJson = this.doHttpGetRequestAndFetchTaskData();
                    // Null means the fetch failed or had no agTaskJson; the cause was already
                    // logged.
                    if (null == taskJson) {
                        return;
                    }
                    // The executor sees only the agTaskJson sub-object, and the temp and output
                    // stores start empty for every job.
                    this.state.inputJson = taskJson.getJSONObject("agTaskJson");
                    this.state.tmpJson = new JSONObject();
                    this.state.outJson = new JSONObject();
                    solutionProvider = AgWorkExecutorImplList.getExecutor(state.workType);
                    processJob(this.state);
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }
        );
    }

    /**
     * Executes work
     *
     * @param state
     */
    private void processJob(AgHttpWorkState state) {
        // startJob logs its failures instead of throwing, so a result is posted even when
        // execution fails.
        this.startJob(state);
        this.sendResult(state);
    }


    private JSONArray doHttpGetRequestAndFetchJobData() throws Exception {
        // The connection object stored here is reused by doHttpGetRequestAndFetchTaskData, so the
        // job list must be fetched before any task data.
        this.httpInstance = AppGatewayHttpProvider.getConnectionObject();
        try (AppGatewayURLConnection connection = this.httpInstance.getUrlConnectionObject(
            new URL(getJobDataFetchUrl()), HttpMethod.GET)) {
            JSONObject data = connection.getResponseJson();
            // The parsed response must contain a taskData array; if it does not, getJSONArray
            // throws, which is logged and rethrown as AppGatewayWorkerException so the whole batch
            // stops.
            data = this.httpInstance.parseResultJsonFromResponse(data);
            return data.getJSONArray("taskData");
        } catch (Exception exception) {
            LOGGER.exception(exception);
            throw new AppGatewayWorkerException(exception);
        }
    }

    private String getJobDataFetchUrl() {
        return Helpers.Strings.append(CommandServerDetails.getActiveHttpURL(), "?requestType=",
            "getAllJobs");
    }

    private JSONObject doHttpGetRequestAndFetchTaskData() {

        try (AppGatewayURLConnection connection = this.httpInstance.getUrlConnectionObject(
            new URL(getFetchUrl()), HttpMethod.GET)) {

            JSONObject data = connection.getResponseJson();
            data = this.httpInstance.parseResultJsonFromResponse(data);
            // The thrown exception is caught just below and turned into a null return, so the
            // caller skips this job.
            if (!data.has("agTaskJson")) {
                throw new NullPointerException("No data is received for the task ");
            }
            return data;
        } catch (Exception exception) {
            LOGGER.exception(exception);
            return null;
        }
    }

    private String getFetchUrl() {
        // For workId 42 not loaded from cache, the pieces give the active URL followed by
        // ?requestType=fetchTaskDataJson&taskId=42; &reFetch=true is added only when
        // isLoadedFromCache is set.
        return Helpers.Strings.append(
            CommandServerDetails.getActiveHttpURL(),
            "?requestType=", "fetchTaskDataJson", "&",
            "taskId",
            "=", this.state.workId,
            this.state.isLoadedFromCache ? "&reFetch=true" : ""
        );
    }

    /**
     * Failures are only logged, and the request body is built even after a failed execution, so
     * sendResult still posts what the executor left in outJson.
     */
    private void startJob(AgHttpWorkState state) {
        try {
            try {
                this.solutionProvider.execute(state);
            } finally {
                this.buildRequestBody();
            }
        } catch (Exception exception) {
            LOGGER.exception(exception);
        }
    }

    private void buildRequestBody() {
        TaskResultDO data = this.solutionProvider.buildResultForPostRequest(
            this.state.outJson,
            this.state.tmpJson
        );

        JSONObject finalOutJson = new JSONObject();
        // Headers are included only when non-empty; otherwise outJson has no reqHeaders key and
        // buildConnObject adds only its two fixed headers.
        if (null != data.getHeaderJson() && data.getHeaderJson().length() != 0) {
            finalOutJson.put(REQ_HEADER, data.getHeaderJson());
        }

        JSONObject bodyJson = new JSONObject();
        bodyJson.put("taskId", this.state.workId);
        bodyJson.put("taskTypeName", this.state.workType);
        // The result is keyed by the type name; the executor's body is used, or the raw outJson if
        // that body is null. With workType T, a null body and outJson {"a":1}, resultData becomes
        // {"T":{"a":1}}.
        bodyJson.put(
            "resultData",
            new JSONObject().put(
                this.state.workType,
                Optional.ofNullable(
                    data.getBodyJson()
                ).orElse(this.state.outJson)
            )
        );

        finalOutJson.put(REQ_BODY, bodyJson);
        // After this, outJson holds the reqBody/reqHeaders wrapper rather than the executor's
        // output.
        this.state.outJson = finalOutJson;
    }

    private void sendResult(AgHttpWorkState state) {
        try (
            AppGatewayURLConnection connection = AppGatewayHttpProvider.getConnectionObject()
                .getUrlConnectionObject(
                    new URL(this.getPostUrl()),
                    HttpMethod.POST
                )
        ) {
            // Headers are set before doOutput writes the body.
            this.buildConnObject(connection);
            this.doOutput(connection);
            this.handleResponse(connection);
        } catch (Exception exception) {
            LOGGER.exception(exception);
        } finally {
            // Runs after every attempt, successful or not, so the counter counts send attempts.
            state.sendFailureRetryCounter.incrementAndGet();
        }
    }

    private void handleResponse(AppGatewayURLConnection connection) throws IOException {
        // The response is read before the status check so it can be logged on failure.
        JSONObject response = connection.getResponseJson();
        // Only 200 counts as success; any other code, including other 2xx codes, throws and is
        // logged by sendResult.
        if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
            return;
        }

        LOGGER.info(
            Thread.currentThread().getName(),
            "The response returned with workStatus code", String
                .valueOf(connection.getResponseCode())
        );

        LOGGER.debug(
            response.toString()
        );
        throw new IOException("Unable to get response / Failure response code received.");
    }

    private String getPostUrl() {
        return CommandServerDetails.getActiveHttpURL() + "?requestType=workResultUpdate";
    }

    private void buildConnObject(AppGatewayURLConnection connection) {
        if (this.state.outJson.has(REQ_HEADER)) {
            // Each header value must be a string, because getString throws on other value types.
            JSONObject headerJson = this.state.outJson.getJSONObject(REQ_HEADER);
            headerJson.keys().forEachRemaining(
                keyString -> connection
                    .setRequestHeader(keyString, headerJson.getString(keyString))
            );
        }

        connection.setRequestHeader("requestType", "workResultUpdate");
        connection.setRequestHeader("Accept", "application/json");
    }

    private void doOutput(AppGatewayURLConnection connection) throws Exception {
        JSONObject bodyJson = new JSONObject();
        // Requires buildRequestBody to have run; without a reqBody key getJSONObject throws and
        // sendResult logs it.
        bodyJson.put("payload", this.state.outJson.getJSONObject(REQ_BODY));
        bodyJson.put("requestType", "workResultUpdate");

        connection.doOutput(bodyJson);
    }

    /**
     * Per-job data handed to the executor through AgRunnerTaskData; the id and type are fixed, and
     * the three JSON stores are swapped per phase.
     */
    class AgHttpWorkState implements AgRunnerTaskData {

        final Long workId;
        final String workType;

        JSONObject tmpJson;
        JSONObject outJson;
        JSONObject inputJson;

        boolean isLoadedFromCache;

        final AtomicInteger sendFailureRetryCounter = new AtomicInteger(0);

        @Override
        public JSONObject inputJson() {
            return this.inputJson;
        }

        @Override
        public JSONObject outputJson() {
            return this.outJson;
        }

        @Override
        public JSONObject setOutputJson(JSONObject newOutJson) {
            // Lets the executor replace the output object; buildResultForPostRequest then receives
            // the replaced object.
            this.outJson = newOutJson;
            return this.outJson;
        }

        @Override
        public JSONObject tmpJson() {
            return this.tmpJson;
        }

        @Override
        public Long workId() {
            return this.workId;
        }

        @Override
        public String workType() {
            return this.workType;
        }

        /**
         * Throws from the JSON getters if taskId is missing or not numeric, or if taskTypeName is
         * missing.
         */
        AgHttpWorkState(JSONObject agTaskMetaData) {
            this.workId = agTaskMetaData.getLong("taskId");
            this.workType = agTaskMetaData.getString("taskTypeName");
        }
    }
}
