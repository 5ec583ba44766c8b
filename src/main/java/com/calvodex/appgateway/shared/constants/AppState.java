package com.calvodex.appgateway.shared.constants;

/**
 * Life cycle of the socket client: NEW before anything, CREATE once the thread pools exist,
 * LOADED once the client is ready.
 */
public enum AppState {

    NEW,
    CREATE,
    LOADED
}
