package com.calvodex.appgateway.shared.constants.task;

/**
 * Message types exchanged over the socket; the name is sent as the message type.
 */
public enum AgTaskSocketMsgTypes {

    ADD_WORK,
    UPDATE_STATUS,
    UPDATE_SUBTASK_STATUS,
    UPDATE_MANYTOMANY_SUBJOBSTATUS,
    WORK_METADATA_ON_SERVER_START,
    WORK_METADATA_ON_RECONNECT
}
