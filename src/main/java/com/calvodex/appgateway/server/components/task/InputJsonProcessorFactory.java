package com.calvodex.appgateway.server.components.task;

import com.calvodex.appgateway.shared.constants.task.AgJobStyle;

public class InputJsonProcessorFactory {

    /**
     * A sub job's own input: the object under its sub job id in the task input's "subJobs".
     */
    private static final InputJsonProcessor SUB_JOB_INPUT = (inputJson, workerStat) ->
            inputJson.getJSONObject("subJobs").getJSONObject(workerStat.multiThreaded_subJobId);

    private static final InputJsonProcessor WHOLE_INPUT = (inputJson, workerStat) -> inputJson;

    public static InputJsonProcessor getProcessor(Enum<?> jobStyle) {
        return AgJobStyle.MANY_TO_MANY == jobStyle ? SUB_JOB_INPUT : WHOLE_INPUT;
    }
}
