package com.calvodex.appgateway.shared.constants.task;

/**
 * How a task is run: as one job, or as many sub jobs.
 */
public enum AgJobStyle {

    ONE_TO_ONE,
    MANY_TO_MANY
}
