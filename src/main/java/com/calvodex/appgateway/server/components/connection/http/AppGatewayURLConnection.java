package com.calvodex.appgateway.server.components.connection.http;

import com.calvodex.appgateway.server.components.secure.AgAuthProvider;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one HttpsURLConnection. Pre-transport tasks and security headers are applied at most once,
 * before the first connect or write.
 */
public class AppGatewayURLConnection implements AutoCloseable {

    private final HttpsURLConnection urlConnection;
    private boolean isExecPreTask;
    private final ArrayList<Runnable> preRunnerTasks = new ArrayList<>();
    private int responseStatusCode;

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger (AppGatewayURLConnection.class.getName ());

    /**
     * @param url  to handle with {@link AppGatewayURLConnection} instance.
     * @param type of HTTP method to be placed on request.
     * @throws IOException
     */
    public AppGatewayURLConnection (URL url, HttpMethod type) throws IOException {
        // The cast requires an https URL; any other scheme fails here with ClassCastException.
        urlConnection = (HttpsURLConnection) url.openConnection ();
        urlConnection.setRequestMethod (type.get());
    }

    /**
     * Set configurable value of timeout to HTTP request.
     *
     * @param maxtimeout.
     */
    public void setConnectTimeout (int maxtimeout) {

        // The value is in milliseconds, and 0 means no limit. It bounds only connecting, not
        // reading.
        urlConnection.setConnectTimeout (maxtimeout);
    }

    /**
     * Set the default SSL socket factory to be used for HTTPS connections.
     *
     * @param sslSocketFactory.
     */
    public AppGatewayURLConnection setDefaultSSLSocketFactory (SSLSocketFactory sslSocketFactory) {
        // Changes the JVM-wide default used by connections opened later. This connection keeps the
        // factory it took when it was opened.
        HttpsURLConnection.setDefaultSSLSocketFactory (sslSocketFactory);
        return this;
    }

    /**
     * Set hostname verifier class used to validate the server host name
     *
     * @param hostnameVerifier.
     */
    public AppGatewayURLConnection setHostnameVerifier (HostnameVerifier hostnameVerifier) {
        urlConnection.setHostnameVerifier (hostnameVerifier);
        return this;

    }

    /**
     * Set task(s) which needs to execute before performing any transport operation.
     *
     * @param task.
     */
    public AppGatewayURLConnection setPreTransportTask (Runnable task) {

        preRunnerTasks.add (task);
        return this;
    }

    /**
     * Get response code after doing I/O operation
     */
    public int getResponseCode(){

        // Stays 0 until getResponseString has read a status.
        return responseStatusCode;
    }

    /**
     * Get {@link JSONObject} implementation of {@link String} response
     */
    public JSONObject getResponseJson() throws IOException, JSONException {

        return new JSONObject (getResponseString ());
    }

    /**
     * Get {@link JSONArray} implementation of {@link String} response
     */
    public JSONArray getResponseJsonarray() throws IOException, JSONException {

        return new JSONArray (getResponseString ());
    }


    /**
     * Get {@link String} response
     */
    public String getResponseString() throws IOException {
        // Headers must be set before connecting, since request properties cannot change once
        // connected. The second run inside connect is skipped by the flag.
        execPreTask();
        connect ();
        // Recorded before the body is read, so the code stays available even when getInputStream
        // throws for an error status.
        responseStatusCode = urlConnection.getResponseCode();
        LOGGER.log(Level.FINEST, "responseStatusCode from getResponseString... " + responseStatusCode);
        try (InputStreamReader inStreamReader = new InputStreamReader (urlConnection.getInputStream (), StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader (inStreamReader); ) {

            StringBuilder sb = new StringBuilder ();
            String eachLine = null;

            // readLine drops line breaks, so a multi-line body comes back joined into one line.
            while (null != ( eachLine = reader.readLine () )) {

                sb.append (eachLine);
            }

            return sb.toString (); //returning the response
        } finally {
            // Also runs when the stream could not be opened, so every call ends with the
            // connection released.
            disconnect ();
        }
    }

    public HttpsURLConnection getUrlConnectionObject () {

        return urlConnection;
    }


    /**
     * override method which helps to release the resources occupied by the instance.
     */
    @Override
    public void close () throws Exception {

        disconnect ();
    }

    public void disconnect () {

        urlConnection.disconnect ();
    }


    /**
     * Open the underlying connection after running the pre-transport tasks.
     *
     * @return The instance of {@link AppGatewayURLConnection} once connected.
     * @throws IOException to track the unexpected behaviour
     */
    private AppGatewayURLConnection connect () throws IOException {

        try {
            execPreTask();
            urlConnection.connect ();

            return this;
        } catch (IOException exception) {

            LOGGER.log (Level.INFO, "Exception occured while connecting " + exception);

            throw exception;
        }
    }


    /**
     * Execute the task placed inside pre-transport task list
     */
    private void execPreTask () {

        // Guards against repeated runs when doOutput, getOutputStream, connect and
        // getResponseString each call this.
        if (isExecPreTask) {

            return;
        }

        preRunnerTasks.forEach (task -> task.run ());
        // Runs after the tasks, so these headers replace any earlier header of the same name,
        // including Content-Type.
        setAdditionalSecurityHeaders();

        isExecPreTask = true;
    }

    private void setAdditionalSecurityHeaders() {

        HashMap<String, String> headersMap = AgAuthProvider.getInstance().getAdditionalSecurityHeaders();
        if (Objects.isNull(headersMap) || headersMap.isEmpty()) {
            return;
        }
        headersMap.entrySet().forEach(entry -> this.setRequestHeader(entry.getKey(), entry.getValue()));
    }


    /**
     * Handle the data outlet the stream to the target source.
     *
     * @param data in {@link JSONObject} format.
     * @return The instance of {@link AppGatewayURLConnection}, if the operation
     * completed without any exception.
     * @throws Exception to track the unexpected behaviour
     */
    public AppGatewayURLConnection doOutput (JSONObject data) throws Exception {

        execPreTask();
        // Must come before connect, because the output flag cannot be set once connected.
        urlConnection.setDoOutput (true);
        connect ();

        // Only writes the body. The response is read by a later getResponseString call.
        try (OutputStream connWriteStream = urlConnection.getOutputStream ();) {

            connWriteStream.write (data.toString ().getBytes (StandardCharsets.UTF_8));
            connWriteStream.flush ();
        }

        return this;
    }


    public AppGatewayURLConnection setRequestHeader (String key, String value) {

        urlConnection.setRequestProperty (key, value);

        return this;
    }

    public OutputStream getOutputStream() throws IOException {
        // Getting the stream connects, so the headers go on first, as in doOutput.
        execPreTask();
        return urlConnection.getOutputStream();
    }

    public void setDoOutput(boolean doOutput) {
        urlConnection.setDoOutput(doOutput);
    }

}
