package com.calvodex.appgateway.shared.constants;

/**
 * Category of a message carried over the socket.
 */
public enum SocketMessageCategory {

    TASK,
    SYSTEM
}
