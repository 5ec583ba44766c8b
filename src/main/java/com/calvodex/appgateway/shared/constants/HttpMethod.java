package com.calvodex.appgateway.shared.constants;

/**
 * HTTP methods the gateway uses towards the remote server.
 */
public enum HttpMethod {

    GET,
    POST;

    /**
     * @return the method name as HttpURLConnection expects it.
     */
    public String get() {
        return name();
    }
}
