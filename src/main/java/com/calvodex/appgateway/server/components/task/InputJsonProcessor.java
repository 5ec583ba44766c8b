package com.calvodex.appgateway.server.components.task;

import com.calvodex.appgateway.server.components.core.engine.AgWorkerStat;

import org.json.JSONObject;

/**
 * Turns a task's input into the input one worker runs on.
 */
public interface InputJsonProcessor {

    JSONObject process(JSONObject inputJson, AgWorkerStat workerStat);
}
