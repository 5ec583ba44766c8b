// Stand-in for the outside NIO client's selector pool factory (com.adventnet.wms.nioclient.http).
package com.adventnet.wms.nioclient.http;

/**
 * java.net.http keeps its own selector, so there is no selector pool to size here.
 */
public final class SelectorPoolFactory {

    private SelectorPoolFactory() {
    }

    public static void init(int port, int selectors) {
    }
}
