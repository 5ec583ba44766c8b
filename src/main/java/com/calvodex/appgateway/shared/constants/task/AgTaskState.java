package com.calvodex.appgateway.shared.constants.task;

/**
 * Task states reported to the remote server; the code is sent as "agTaskState".
 */
public enum AgTaskState {

    IN_WORKER_QUEUE(1),
    WORK_STARTED(2),
    WORK_IN_EXECUTION(3),
    COMPLETED_IN_GATEWAY_RUNNER(4),
    COMPLETED_IN_GATEWAY(5),
    EXCEPTION_IN_GATEWAY_INITIALIZE(6),
    EXCEPTION_IN_GATEWAY_RUNNER(7),
    CATEGORY_NOT_FOUND_IN_APPGATEWAY(8),
    UNABLE_TO_SEND_RESULT_TO_REMOTE(9);

    private final int code;

    AgTaskState(int code) {
        this.code = code;
    }

    public int get() {
        return code;
    }
}
