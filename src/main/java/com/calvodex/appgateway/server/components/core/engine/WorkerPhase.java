package com.calvodex.appgateway.server.components.core.engine;

/**
 * The phases a task passes through. The code is what the cache stores as
 * LASTSUCCESS_THREAD_PHASE.
 */
enum WorkerPhase {

    IN_QUEUE(0),
    FETCH_TASKDATA_FROM_REMOTE(1),
    EXECUTE_TASK(2),
    EXECUTE_SUBTASK(3),
    SEND_JOB_TO_POSTQUEUE(4),
    POST_TASK_RESULT(5),
    TASK_COMPLETE(6);

    final int phase;

    WorkerPhase(int phase) {
        this.phase = phase;
    }

    /**
     * @return the phase with this code, or null for an unknown code
     */
    static WorkerPhase get(int phase) {
        for (WorkerPhase workerPhase : values()) {
            if (workerPhase.phase == phase) {
                return workerPhase;
            }
        }
        return null;
    }
}
