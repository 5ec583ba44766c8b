// Stand-in for the outside task-executor plug-in API (com.adventnet.taskexecutor.AgRunnerTaskData).
package com.adventnet.taskexecutor;

import org.json.JSONObject;

/**
 * The state of one task that the gateway hands to an executor.
 */
public interface AgRunnerTaskData {

    JSONObject inputJson();

    JSONObject outputJson();

    /** Replaces the output store and gives the new one. */
    JSONObject setOutputJson(JSONObject outputJson);

    /** Scratch store kept with the task between phases. */
    JSONObject tmpJson();

    Long workId();

    String workType();
}
