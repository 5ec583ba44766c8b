package com.calvodex.appgateway.shared.utils.inout;

/**
 * Messages meant for the person watching the console.
 */
public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}
