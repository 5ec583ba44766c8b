package com.calvodex.appgateway.shared.utils;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The gateway's logger: a thin layer over java.util.logging. Records carry the logger's name
 * (the calling class) as their source.
 */
public class AppGatewayLogger {

    private final Logger logger;

    private AppGatewayLogger(Logger logger) {
        this.logger = logger;
    }

    public static AppGatewayLogger getLogger(String name) {
        return new AppGatewayLogger(Logger.getLogger(name));
    }

    /**
     * Logs the parts joined by spaces at INFO.
     */
    public void info(Object... parts) {
        if (logger.isLoggable(Level.INFO)) {
            log(Level.INFO, Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(" ")));
        }
    }

    /**
     * Logs at FINE.
     */
    public void debug(String message) {
        log(Level.FINE, message);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void log(Level level, String message) {
        logger.logp(level, null, null, message);
    }

    public void exception(Throwable throwable) {
        exception(throwable, String.valueOf(throwable));
    }

    public void exception(Throwable throwable, String message) {
        logger.logp(Level.SEVERE, null, null, message, throwable);
    }
}
