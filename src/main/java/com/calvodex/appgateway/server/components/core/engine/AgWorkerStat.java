/*
 * Holds the state a worker carries for one task through its phases. This covers the identity and
 * job settings copied from the task metadata, the input, temporary and output JSON, the next and
 * last successful phase, and the sub-job bookkeeping for multithreaded runs. Executors read the
 * input and output JSON, work id and work type through the AgRunnerTaskData interface, while
 * classes in this package can reach the package-private fields directly.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.server.resources.interfaces.cache.AppGatewayCache;
import com.calvodex.appgateway.shared.dataobjects.task.AgTaskMetaData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AgWorkerStat implements AgRunnerTaskData {

    final int bucketId;
    /**
     * Counts retries after send failures, starting at 0; it is atomic, so concurrent increments
     * are not lost.
     */
    final AtomicInteger sendFailureRetryCounter = new AtomicInteger(0);
    final Long workId;
    final String workType;
    AppGatewayCache cacheInstance;
    boolean isLoadedFromCache;

    /**
     * Stays null until something records a completed phase, since neither constructor sets it.
     */
    WorkerPhase lastSuccessPhase;
    WorkerPhase nextPhase;
    JSONObject tmpJson;
    JSONObject outJson;
    JSONObject inputJson;
    public int execution_index;
    public Long subTaskId;
    public Long multiThreaded_subJobsCount;
    public String multiThreaded_subJobId;
    public Enum jobStyle;
    public boolean skipFetchPhase;
    /**
     * Each stat starts with its own empty queue; setPostQueue can replace it with a queue from
     * elsewhere.
     */
    public BlockingQueue<JSONObject> postQueue = new LinkedBlockingQueue<>();
    public AtomicInteger iterator = new AtomicInteger(1);
    public AppGatewayURLConnection connection;
    public ConcurrentHashMap isLastSubTask = new ConcurrentHashMap();

    /**
     * Every new task starts at phase IN_QUEUE, and the input, temporary and output JSON stay null
     * until their setters are called.
     */
    AgWorkerStat(AgTaskMetaData agTaskMetaData, int bucketId) {

        this.bucketId = bucketId;

        workId = agTaskMetaData.taskId();
        workType = agTaskMetaData.taskType();
        this.multiThreaded_subJobsCount = agTaskMetaData.getMultithreadedSubJobCount();
        this.multiThreaded_subJobId = agTaskMetaData.getSubJobId();

        nextPhase = WorkerPhase.IN_QUEUE;
        jobStyle = agTaskMetaData.getJobStyle();
        skipFetchPhase = agTaskMetaData.isSkipFetchPhase();
    }

    /**
     * Works like the other constructor, except that the sub-job id read from the metadata is then
     * replaced by the given subJobId, so stats built from one metadata object can each carry a
     * distinct sub-job id.
     */
    AgWorkerStat(AgTaskMetaData agTaskMetaData, int bucketId, String subJobId) {
        this.bucketId = bucketId;
        workId = agTaskMetaData.taskId();
        workType = agTaskMetaData.taskType();
        this.multiThreaded_subJobsCount = agTaskMetaData.getMultithreadedSubJobCount();
        this.multiThreaded_subJobId = agTaskMetaData.getSubJobId();
        nextPhase = WorkerPhase.IN_QUEUE;
        jobStyle = agTaskMetaData.getJobStyle();
        this.multiThreaded_subJobId = subJobId;
        this.skipFetchPhase = agTaskMetaData.isSkipFetchPhase();

    }
    @Override
    public JSONObject inputJson() {
        return inputJson;
    }

    @Override
    public JSONObject outputJson() {
        return outJson;
    }

    /**
     * Unlike setOutJson, this returns the value just stored, so the call can be used inline.
     */
    public JSONObject setOutputJson(JSONObject newOutJson) {
        outJson = newOutJson;
        return outJson;
    }

    public void setSubTaskId(Long subTaskId){
        this.subTaskId= subTaskId;
    }

    public Long getSubTaskId(){
        return this.subTaskId;
    }

    public JSONObject tmpJson() {
        return tmpJson;
    }

    @Override
    public Long workId() {
        return workId;
    }

    @Override
    public String workType() {
        return workType;
    }

    public void setPostQueue(BlockingQueue<JSONObject> queue) {
        this.postQueue = queue;
    }

    public BlockingQueue<JSONObject> getPostQueue(){
        return postQueue;
    }

    public AppGatewayCache getCacheInstance() {
        return cacheInstance;
    }

    public void setTmpJson(JSONObject tmpJson) {
        this.tmpJson = tmpJson;
    }

    public void setOutJson(JSONObject outJson) {
        this.outJson = outJson;
    }

    public void setInputJson(JSONObject inputJson) {
        this.inputJson = inputJson;
    }

    public Enum getJobStyle() {
        return jobStyle;
    }

    public void setJobStyle(Enum jobStyle) {
        this.jobStyle = jobStyle;
    }

    public boolean isSkipFetchPhase() {
        return skipFetchPhase;
    }

    public void setSkipFetchPhase(boolean skipFetchPhase) {
        this.skipFetchPhase = skipFetchPhase;
    }
}
