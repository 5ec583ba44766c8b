/*
 * Reads one task order from JSON in the constructor into final fields, which the getters return as
 * they are; only taskId and taskTypeName are required, and every other key falls back to a
 * default.
 */
package com.calvodex.appgateway.shared.dataobjects.task;

import com.calvodex.appgateway.shared.constants.task.AgJobStyle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A task order as the remote server sends it in an ADD_WORK message's taskMetaList.
 */
public class AgTaskMetaData {

    private final long taskId;
    private final String taskType;
    private final AgJobStyle jobStyle;
    private final JSONArray subJobIds;
    private final Long subJobCount;
    private final String subJobId;
    private final boolean skipFetchPhase;
    private final JSONObject customData;
    private final boolean highPriority;
    private final boolean retryTask;

    /**
     * @param metaJson the order; taskId and taskTypeName are required (JSONException otherwise).
     */
    public AgTaskMetaData(JSONObject metaJson) {
        taskId = metaJson.getLong("taskId");
        taskType = metaJson.getString("taskTypeName");
        // A jobStyle text that matches no constant exactly, such as "one_to_one" in lower case,
        // makes valueOf throw IllegalArgumentException.
        jobStyle = AgJobStyle.valueOf(metaJson.optString("jobStyle", AgJobStyle.ONE_TO_ONE.name()));
        subJobIds = metaJson.has("subJobIds") ? metaJson.getJSONArray("subJobIds") : new JSONArray();
        // Kept as a Long so that a missing count is null rather than 0, which lets callers tell an
        // absent count from a zero.
        subJobCount = metaJson.has("subJobCount") ? Long.valueOf(metaJson.getLong("subJobCount")) : null;
        // The null fallback makes an absent subJobId null instead of an empty string.
        subJobId = metaJson.optString("subJobId", null);
        // optBoolean gives false when the key is absent or its value is neither a boolean nor
        // "true"/"false" text.
        skipFetchPhase = metaJson.optBoolean("skipFetchPhase");
        customData = metaJson.optJSONObject("customData");
        highPriority = metaJson.optBoolean("highPriority");
        retryTask = metaJson.optBoolean("retryTask");
    }

    public long taskId() {
        return taskId;
    }

    public String taskType() {
        return taskType;
    }

    public AgJobStyle getJobStyle() {
        return jobStyle;
    }

    public JSONArray getSubJobsIdArray() {
        return subJobIds;
    }

    public Long getMultithreadedSubJobCount() {
        return subJobCount;
    }

    public String getSubJobId() {
        return subJobId;
    }

    public boolean isSkipFetchPhase() {
        return skipFetchPhase;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public boolean isHighPriority() {
        return highPriority;
    }

    public boolean isRetryTask() {
        return retryTask;
    }
}
