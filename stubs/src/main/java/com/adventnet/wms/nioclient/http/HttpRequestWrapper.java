// Stand-in for the outside NIO client's request wrapper (com.adventnet.wms.nioclient.http).
package com.adventnet.wms.nioclient.http;

import java.util.List;
import java.util.Map;

/**
 * What one listener callback is about: the request's host and, for a message, its text.
 */
public class HttpRequestWrapper {

    private final String host;
    private final Response response;

    public HttpRequestWrapper(String host, String responseString, Map<String, List<String>> responseHeaders) {
        this.host = host;
        this.response = new Response(responseString, responseHeaders);
    }

    public String getHost() {
        return host;
    }

    public Response getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "HttpRequestWrapper[host=" + host + ", response=" + response.responseString + "]";
    }

    /**
     * The message text (null for events without one) and the headers known for it.
     */
    public static class Response {

        private final String responseString;
        private final Map<String, List<String>> responseHeaders;

        Response(String responseString, Map<String, List<String>> responseHeaders) {
            this.responseString = responseString;
            this.responseHeaders = responseHeaders;
        }

        public String getResponseString() {
            return responseString;
        }

        public Map<String, List<String>> getResponseHeaders() {
            return responseHeaders;
        }
    }
}
