// Stand-in for the outside NIO client's selector pool factory (com.adventnet.wms.nioclient.http).
package com.adventnet.wms.nioclient.http;

/**
 * Records the selector pool sizes; java.net.http keeps its own selector, so nothing reads them.
 */
public final class SelectorPoolFactory {

    private static int port;
    private static int selectors;

    private SelectorPoolFactory() {
    }

    public static void init(int port, int selectors) {
        SelectorPoolFactory.port = port;
        SelectorPoolFactory.selectors = selectors;
    }
}
