// Stand-in for the outside task-executor plug-in API (com.adventnet.taskexecutor.model.TaskResultDO).
package com.adventnet.taskexecutor.model;

import org.json.JSONObject;

/**
 * The headers and body of a task's result post; either may be null.
 */
public class TaskResultDO {

    private final JSONObject headerJson;
    private final JSONObject bodyJson;

    public TaskResultDO(JSONObject headerJson, JSONObject bodyJson) {
        this.headerJson = headerJson;
        this.bodyJson = bodyJson;
    }

    public JSONObject getHeaderJson() {
        return headerJson;
    }

    public JSONObject getBodyJson() {
        return bodyJson;
    }
}
