/*
 * Delivers task results to the command server over HTTP, either sending them right away with one
 * retry or queueing sub-task results for batch posting. sendResult copies headers from the
 * "reqHeaders" object of the worker's outputJson and posts a body built from "reqBody", the input
 * JSON and a request type. Any response other than 200 counts as a failure, and the send is tried
 * twice with a 30 second pause between tries. sendResultForSubTasks sets the same headers but does
 * not write the body. Instead it puts the body on BatchPostProcessor.POST_QUEUE and also stores it
 * in the worker's cache under "postQueue_" plus the work id, keyed by sub-task id. It then
 * attaches the connection to the worker state and clears outputJson.
 */
package com.calvodex.appgateway.server.components.product;

import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.server.components.core.engine.AgWorkerStat;
import com.calvodex.appgateway.server.components.core.engine.BatchPostProcessor;
import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ResultProcessor {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(ResultProcessor.class.getName());
    private static final String REQ_BODY = "reqBody";
    private static final String REQ_HEADER = "reqHeaders";

    protected static void sendResult(JSONObject result, AgWorkerStat state, AppGatewayHttp httpInstance) throws Exception {
        httpInstance = AppGatewayHttpProvider.getConnectionObject();
        int maxAttempts = 2;
        // The counter is raised at the top of the loop, so log lines count from 1. If attempt 1
        // fails, the method waits 30 seconds and runs attempt 2; if that also fails, attempt
        // equals maxAttempts and the exception is thrown.
        for (int attempt = 0; attempt < maxAttempts;) {
            attempt++;
            try (AppGatewayURLConnection connection = AppGatewayHttpProvider.getConnectionObject().getUrlConnectionObject(
                    new URL(httpInstance.getPostUrl(CommandServerDetails.getActiveHttpURL())), HttpMethod.POST)) {
                buildConnObject(connection, state);
                doOutput(connection, state);
                handleResponse(connection);
                // Success leaves the loop at once, so there is no pause and no second request.
                return;
            } catch (Exception exception) {
                LOGGER.info("Attempt " + attempt + " failed while sending task result for taskId " + state.workId() + " : "
                        + exception);
                // The full stack trace is logged only on the last failure; the earlier attempt
                // logs just the message text.
                if (attempt >= maxAttempts) {
                    LOGGER.exception(exception);
                    throw new Exception(
                            "All attempts Failed to send task result for taskId " + state.workId() + " : " + exception.getMessage(),
                            exception);
                }
                try {
                    // The 30 second pause happens only between attempts, never after the last one.
                    Thread.sleep(30000);
                } catch (InterruptedException ie) {
                    // The interrupt flag is set again before rethrowing, so callers can still see
                    // that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new Exception("Retry interrupted while sending task result for taskId " + state.workId(), ie);
                }
            }
        }
    }

    protected static void sendResultForSubTasks(AgWorkerStat stat) throws Exception {
        try (AppGatewayURLConnection connection = AppGatewayHttpProvider.getConnectionObject().getUrlConnectionObject(new URL(getPostUrl()), HttpMethod.POST);) {
            buildConnObject(connection, stat);
            doOutputForSubTasks(connection, stat);
        }
    }

    private static void buildConnObject(AppGatewayURLConnection connection, AgWorkerStat state) {
        // Headers the task supplies under "reqHeaders" are copied one by one; every value must be
        // a string, or getString throws.
        if (state.outputJson().has(REQ_HEADER)) {
            JSONObject headerJson = state.outputJson().getJSONObject(REQ_HEADER);
            headerJson.keys().forEachRemaining((keyString) -> {
                connection.setRequestHeader(keyString, headerJson.getString(keyString));
            });
        }
        // These two fixed headers are set after the copied ones on every request.
        connection.setRequestHeader("requestType", "workResultUpdate");
        connection.setRequestHeader("Accept", "application/json");
    }

    private static void doOutput(AppGatewayURLConnection connection, AgWorkerStat state) throws Exception {
        JSONObject bodyJson = new JSONObject();
        // getJSONObject throws if "reqBody" is missing; inside sendResult that failure counts as a
        // failed attempt and is retried.
        bodyJson.put("payload", state.outputJson().getJSONObject(REQ_BODY));
        bodyJson.put("ipJson", state.inputJson());
        bodyJson.put("requestType", "workResultUpdate");
        connection.doOutput(bodyJson);
    }

    private static void handleResponse(AppGatewayURLConnection connection) throws IOException {
        // The response JSON is read before the status check, so it is available to log when the
        // request fails.
        JSONObject response = connection.getResponseJson();
        // Only exactly 200 counts as success; any other code, including other 2xx codes, throws
        // the IOException below and triggers a retry in sendResult.
        if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
            return;
        }
        LOGGER.info(Thread.currentThread().getName(), "The response returned with workStatus code",
                String.valueOf(connection.getResponseCode()));
        LOGGER.debug(response.toString());
        throw new IOException("Unable to get response / Failure response code received.");
    }

    private static void doOutputForSubTasks(AppGatewayURLConnection connection, AgWorkerStat state) {
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("payload", state.outputJson().getJSONObject(REQ_BODY));
        bodyJson.put("ipJson", state.inputJson());
        ResultProcessor.addToQueue(bodyJson, state);
        // The connection is kept on the state, and outputJson is reset so the next sub-task starts
        // with an empty output object.
        state.connection = connection;
        state.setOutputJson(new JSONObject());
    }

    private static void addToQueue(JSONObject data, AgWorkerStat state) {
        LOGGER.info("adding data to queue " + state.subTaskId + "with taskId " + state.workId());
        // Locking on the queue keeps the cache write and the enqueue together with respect to
        // other code that locks the same queue.
        synchronized (BatchPostProcessor.POST_QUEUE) {
            storePostQueueInCache(data, state);
            BatchPostProcessor.POST_QUEUE.offer(data);
            LOGGER.info("size " + BatchPostProcessor.POST_QUEUE.size());
        }
        // The last-sub-task marker for this work id is removed only when its value is Boolean
        // true; a false value or a missing entry leaves the map unchanged.
        if (state.isLastSubTask.containsKey(String.valueOf(state.workId())) && state.isLastSubTask.get(
                String.valueOf(state.workId())).equals(true)) {
            state.isLastSubTask.remove(String.valueOf(state.workId()));
        }
    }

    private static void storePostQueueInCache(JSONObject data, AgWorkerStat state) {
        String cacheKey = "postQueue_" + state.workId();
        JSONObject taskData = new JSONObject();

        // The method merges into any map already cached for this work id, so a repeated subTaskId
        // overwrites the earlier entry for that sub-task.
        if (state.getCacheInstance().has(cacheKey)) {
            taskData = state.getCacheInstance().get(cacheKey);
        }
        taskData.put(String.valueOf(state.subTaskId), data);
        state.getCacheInstance().put(cacheKey, taskData);
    }

    /**
     * Does nothing for a null key or a key that is not cached.
     */
    static void removeFromCache(String cacheKey, AgWorkerStat state) {
        if (cacheKey != null && state.getCacheInstance().has(cacheKey)) {
            state.getCacheInstance().remove(cacheKey);
        }
    }

    private static String getPostUrl() {
        return CommandServerDetails.getActiveHttpURL() + "?requestType=workResultUpdate";
    }
}
