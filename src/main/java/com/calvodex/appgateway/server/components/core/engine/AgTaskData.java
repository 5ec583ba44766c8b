package com.calvodex.appgateway.server.components.core.engine;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Task data fetched once per task id and shared by the sub jobs of a many-to-many task.
 */
final class AgTaskData {

    public static final ConcurrentHashMap<Long, JSONObject> taskInputJson = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Long, Boolean> isTaskDataSet = new ConcurrentHashMap<>();

    private AgTaskData() {
    }
}
