// Stand-in for the outside NIO client's request event listener (com.adventnet.wms.nioclient.http).
package com.adventnet.wms.nioclient.http;

/**
 * Callbacks of a WebSocketRequest, run on the EventDispatcher pool one at a time, in order.
 * WebSocketRequest calls onConnect, onWSUpgrade, onResponse, onDisconnect, onConnectError,
 * onPingSent and onPongReceived; the others are part of the listener's shape only.
 */
public interface HttpRequestEventListener {

    void onConnectError(HttpRequestWrapper wrapper);

    void onReadTimeout(HttpRequestWrapper wrapper);

    void onDisconnect(HttpRequestWrapper wrapper, int code);

    void onConnect(HttpRequestWrapper wrapper);

    void onSubmit(HttpRequestWrapper wrapper);

    void onSubmitError(HttpRequestWrapper wrapper);

    void onResponse(HttpRequestWrapper wrapper);

    void onResponseError(HttpRequestWrapper wrapper);

    void onWriteRefill(HttpRequestWrapper wrapper);

    void onPingSent(HttpRequestWrapper wrapper);

    void onPongReceived(HttpRequestWrapper wrapper, byte[] bytes);

    void onWSUpgrade(HttpRequestWrapper wrapper);
}
