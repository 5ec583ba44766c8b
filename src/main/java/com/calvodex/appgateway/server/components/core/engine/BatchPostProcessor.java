/*
 * Ships task results placed on a shared static queue to the command server in batches from a
 * background scheduler. After scheduleBatchProcessorDaemon is called, each run starts one minute
 * after the previous run finishes. A run drains up to 300 results, wraps them in a
 * workResultUpdate request and sends it with up to four attempts. On success the cache entries
 * named by the results' _cacheKey fields are removed; on failure the batch returns to the queue
 * for a later run. Each run is capped at 55 seconds by executing it on a single-thread executor
 * made for that run.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.components.cache.AgCacheProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.json.JSONObject;

public class BatchPostProcessor{
    /**
     * Shared by all producers; it is unbounded, so adding results does not block.
     */
    public static final BlockingQueue<JSONObject> POST_QUEUE = new LinkedBlockingQueue<>();
    private static volatile BatchPostProcessor inst = null;
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(BatchPostProcessor.class.getName());
    protected static volatile ScheduledExecutorService resultExecutor;


    public static BatchPostProcessor getInstance() {
        // Double-checked locking; the volatile field lets threads that skip the lock see the fully
        // constructed instance.
        if (inst == null) {
            synchronized (BatchPostProcessor.class) {
                if (inst == null) {
                    inst = new BatchPostProcessor();
                }
            }
        }
        return inst;
    }
    /**
     * Results with the same _cacheKey lead to one removal, and results without the key are
     * skipped.
     */
    private static void removeBatchFromCache(List<JSONObject> batch) {
        batch.stream()
                .filter(item -> item.has("_cacheKey"))
                .map(item -> item.getString("_cacheKey"))
                .distinct()
                .forEach(key -> AgCacheProvider.getDefault().remove(key));
    }

    private static String getBatchPostUrl() {
        return CommandServerDetails.getActiveHttpURL() + "?requestType=workResultUpdate";
    }

    /**
     * Each call builds a new scheduler and replaces resultExecutor; the first run starts
     * immediately.
     */
    public synchronized void scheduleBatchProcessorDaemon() {

        LOGGER.info("scheduleBatchProcessorDaemon started...");
        ThreadFactory threadFactory = r -> {
            Thread t = new Thread(r, "postProcess-executor");
            t.setPriority(Thread.MAX_PRIORITY);
            t.setUncaughtExceptionHandler((thread, ex) ->
                    LOGGER.log(Level.INFO, "Uncaught exception in thread: " + thread.getName()+ex));
            return t;
        };

        resultExecutor = Executors.newSingleThreadScheduledExecutor(threadFactory);
        resultExecutor.scheduleWithFixedDelay(() -> {
            LOGGER.info("Scheduler triggered...");
            ExecutorService timeoutExecutor = Executors.newSingleThreadExecutor();
            // The work runs on a separate thread, so the scheduler thread can wait with a timeout
            // and interrupt the work if it runs long.
            Future<?> future = timeoutExecutor.submit(() -> {
                try {
                    if (!POST_QUEUE.isEmpty()) {
                        LOGGER.info("Processing jobs in the queue... Queue size: " + POST_QUEUE.size());
                        List<JSONObject> batch = new ArrayList<>();
                        // Takes at most 300 items; any beyond that stay queued for the next run.
                        POST_QUEUE.drainTo(batch, 300);

                        if (!batch.isEmpty()) {
                            JSONObject scheduleJson = new JSONObject();
                            scheduleJson.put("requestType", "workResultUpdate");
                            scheduleJson.put("IsScheduleTasks", true);
                            scheduleJson.put("postResultJson", batch);
                            LOGGER.info("Sending batch post request...");
                            boolean success = sendBatchPostRequest(scheduleJson);
                            if (success) {
                                LOGGER.info("Batch post request completed successfully.");
                                removeBatchFromCache(batch);
                            } else {
                                LOGGER.info("Batch send failed, re-queuing " + batch.size() + " items");
                                // Failed items go to the tail, behind anything queued since the
                                // drain, so their order relative to newer results is not kept.
                                POST_QUEUE.addAll(batch);
                            }
                        }
                    } else {
                        LOGGER.log(Level.INFO, "Queue is empty. Nothing to process.");
                    }
                } catch (Exception exception) {
                    LOGGER.log(Level.INFO, "Error during batch processing"+exception);
                }
            });
            try {
                // cancel(true) on timeout interrupts the worker thread, which ends a pending wait
                // after an exception in sendBatchPostRequest.
                future.get(55, TimeUnit.SECONDS);
            }
            catch (TimeoutException te) {
                LOGGER.log(Level.INFO, "Batch processing exceeded time limit. Task will be cancelled.");
                future.cancel(true);
            }
            catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Unexpected error during scheduled task execution"+exception);
            }
            finally {
                // Releases the per-run thread whether the run finished, failed or timed out.
                timeoutExecutor.shutdownNow();
            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    /**
     * Each attempt opens a new connection to the post URL derived from the active server URL,
     * writes the body, and closes the connection through try-with-resources. Only status 0 returns
     * true. A 500 waits 2 seconds before the next attempt, other codes retry at once, and
     * exceptions also wait 2 seconds. E.g. 500, 500, exception, 500 uses all four attempts and
     * returns false. An interrupt during the wait after an exception ends the loop early and
     * returns false.
     */
    private static boolean sendBatchPostRequest(JSONObject bodyJson) {
        LOGGER.log(Level.INFO,"Sending result via post Call...");
        int maxAttempts = 4;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try (AppGatewayURLConnection connection = AppGatewayHttpProvider.getConnectionObject()
                    .getUrlConnectionObject(new URL(
                                    AppGatewayHttpProvider.getConnectionObject().getPostUrl(CommandServerDetails.getActiveHttpURL()))
                            , HttpMethod.POST)) {

                LOGGER.log(Level.INFO,"Attempt " + attempt + " - sending output on connection " + connection);
                connection.doOutput(bodyJson);
                int statusCode = handleResponse(connection);
                LOGGER.log(Level.INFO,"Attempt " + attempt + " - statuscode: " + statusCode);
                if (statusCode == 0) {
                    return true;
                }
                if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR && attempt < maxAttempts) {
                    LOGGER.info("Response code 500, retrying attempt " + (attempt + 1) + " after delay...");
                    Thread.sleep(2000);
                }
            } catch (Exception exception) {
                LOGGER.info("Exception on attempt " + attempt + ": " + exception);
                if (attempt < maxAttempts) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        LOGGER.info("Request failed after " + maxAttempts + " attempts");
        return false;
    }

    /**
     * Reads the body only to log it and returns the response code; if reading fails, it asks for
     * the code again, and returns -1 when that also throws, which the caller retries without a
     * delay.
     */
    private static int handleResponse(AppGatewayURLConnection connection) {
        try {
            int responseCode = connection.getResponseCode();
            JSONObject response = connection.getResponseJson();
            LOGGER.info("responsecode " + responseCode);
            LOGGER.info("response " + response);
            return responseCode;
        } catch (Exception e) {
            LOGGER.info("Exception occurred while handling response: " + e);
            try {
                return connection.getResponseCode();
            } catch (Exception ex) {
                LOGGER.info("Unable to get response code: " + ex);
                return -1;
            }
        }
    }
}
