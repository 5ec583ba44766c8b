/*
 * Runs delayed one-off tasks, each on its own freshly started thread taken from one shared
 * factory, so the thread names run ag-delayed-task-1, ag-delayed-task-2, and so on.
 */
package com.calvodex.appgateway.shared.utils.threads;

import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.util.concurrent.TimeUnit;

public class AppGatewayThreadUtil {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AppGatewayThreadUtil.class.getName());
    private static final AppGatewayThreadFactory THREAD_FACTORY = AppGatewayThreadFactory.getInstance("ag-delayed-task");

    /**
     * Runs the task on a new thread after the delay. A failure of the task is logged.
     */
    public static void runInNewThread(Runnable task, long delay, TimeUnit unit) {
        THREAD_FACTORY.newThread(() -> {
            try {
                unit.sleep(delay);
                task.run();
            } catch (InterruptedException exception) {
                // Restores the interrupt flag before the thread ends; an interrupt during the
                // sleep means the task never runs.
                Thread.currentThread().interrupt();
            } catch (RuntimeException exception) {
                LOGGER.exception(exception);
            }
        }).start();
    }
}
