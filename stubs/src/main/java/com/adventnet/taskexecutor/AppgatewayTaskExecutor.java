// Stand-in for the outside task-executor plug-in API (com.adventnet.taskexecutor.AppgatewayTaskExecutor).
package com.adventnet.taskexecutor;

import com.adventnet.taskexecutor.model.TaskResultDO;

import org.json.JSONObject;

/**
 * A task type's executor, found through ServiceLoader; the gateway makes a fresh one per task
 * through its public no-argument constructor.
 */
public interface AppgatewayTaskExecutor {

    String taskTypeName();

    /** The partition group the task type runs in; the groups in use must be 1..n. */
    int taskTypeGroup();

    /** Computes the output store from the input. */
    void execute(AgRunnerTaskData data);

    /** Prepares the task before execution; true when the state changed and should be cached. */
    boolean preProcessData(AgRunnerTaskData data);

    /** Gives the request headers and body to post as the task's result. */
    TaskResultDO buildResultForPostRequest(JSONObject outJson, JSONObject tmpJson);
}
