/*
 * Manages the gateway's authentication secrets and reacts to connection upgrades. On install it
 * sends the one-time token and the OS name to the server, then writes the returned authentication
 * token to the key file at AgProps.AUTH_KEY_FILE_PATH, passing it through AgEd.encryptString
 * first. rotateSecrets follows the same response path, sending the current secret and the session
 * token as headers. getAuthToken loads the file on first use and keeps the value Base64-encoded in
 * memory. onConnectionUpgrade sends a server-start metadata message after the first upgrade and a
 * reconnect message after every later one.
 */
package com.calvodex.appgateway.server.components.secure;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.server.components.connection.primary.AgSocketConnector;
import com.calvodex.appgateway.server.resources.interfaces.auth.AppGatewayServerAuthHandler;
import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.constants.SocketMessageCategory;
import com.calvodex.appgateway.shared.constants.task.AgTaskSocketMsgTypes;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;
import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;
import com.calvodex.appgateway.shared.utils.Helpers;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;
import com.calvodex.appgateway.shared.utils.threads.AppGatewayThreadUtil;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CloudAuthHandler implements AppGatewayServerAuthHandler {

    /**
     * Holds the auth token as Base64-encoded bytes rather than plain text; it stays null until
     * loadAuthTokenFromFile succeeds.
     */
    private byte[] authSecretBytes;
    /**
     * Static, so the first-upgrade flag is shared by every instance in the JVM, and only one
     * server-start message is sent per process.
     */
    private static boolean inFirstUpgrade = true;
    /**
     * getSessionToken returns an empty string while this is null or empty.
     */
    private volatile byte[] sessionSecretBytes;

    @Override
    public HashMap<String, String> getAdditionalSecurityHeaders() {
        return null;
    }

    @Override
    public String getAuthToken() throws Exception {
        // Loads lazily: the key file is read only when no token bytes are held yet, and later
        // calls reuse the cached bytes.
        if(authSecretBytes==null || authSecretBytes.length==0){
            loadAuthTokenFromFile();
        }
        return new String(Base64.getDecoder().decode(authSecretBytes), StandardCharsets.UTF_8);
    }

    private void loadAuthTokenFromFile() throws Exception {

        File keyFilepath = getAuthKeyFilePath();
        if (keyFilepath.exists() && keyFilepath.canRead()) {
            // The file text is passed through AgEd decryptString. A false status or an empty
            // result throws a RuntimeException, while a missing or unreadable file throws an
            // IllegalAccessException that names the path.
            ResultObject<String> decryptedObject = AgEd.getInstance().decryptString(FileUtils.nio.fileReader(keyFilepath));
            if (decryptedObject.status() && !decryptedObject.isNullOrEmpty()) {
                authSecretBytes = Base64.getEncoder().encode(decryptedObject.resultData().getBytes(StandardCharsets.UTF_8));
            } else {
                throw new RuntimeException("Error in decrypting the authtoken");
            }
        } else {
            throw new IllegalAccessException(Helpers.Strings.append("authentication keystore is not found or unable to read in the path ", keyFilepath.getPath()));
        }
    }

    @Override
    public String getSessionToken() {
        if(sessionSecretBytes==null || sessionSecretBytes.length<1){
            return "";
        }
        return new String(Base64.getDecoder().decode(sessionSecretBytes), StandardCharsets.UTF_8);
    }

    @Override
    public void onConnectionUpgrade(HashMap<String, ArrayList<String>> response){

        if (!inFirstUpgrade) {
            // Both branches send the message one second later on a separate thread, so this
            // callback returns without waiting for the socket send.
            AppGatewayThreadUtil.runInNewThread(() -> {
                SocketTransportObject transportObject = new SocketTransportObject(SocketMessageCategory.SYSTEM,
                        AgTaskSocketMsgTypes.WORK_METADATA_ON_RECONNECT.name());
                AgSocketConnector.sendMessage(transportObject);
            },1, TimeUnit.SECONDS);
            return;
        }
        // The flag is cleared before the first message is scheduled, so every later upgrade takes
        // the reconnect branch above.
        inFirstUpgrade =false;
        AppGatewayThreadUtil.runInNewThread(() -> {
            SocketTransportObject transportObject = new SocketTransportObject(SocketMessageCategory.SYSTEM,
                    AgTaskSocketMsgTypes.WORK_METADATA_ON_SERVER_START.name());
            AgSocketConnector.sendMessage(transportObject);
        },1, TimeUnit.SECONDS);
    }

    @Override
    public void onInstall(AGServerDetails installProps) throws Exception {

        String appUrl = constructServerURL(installProps);
        AppGatewayHttp httpInstance = AppGatewayHttpProvider.getConnectionObject();
        String oneTimeSecret = installProps.oneTimeToken();
        // The OS type is the first whitespace-separated word of os.name; for example, "Windows 10"
        // becomes "Windows". Both query values are URL-encoded as UTF-8.
        appUrl = appUrl + "?requestType=getAuthToken&encapiKey=" + URLEncoder.encode(oneTimeSecret, StandardCharsets.UTF_8.toString())
                + "&osType=" + URLEncoder.encode(System.getProperty("os.name").split("\\s+")[0], StandardCharsets.UTF_8.toString());
        AppGatewayURLConnection connection = httpInstance.getUrlConnectionObject(new URL(appUrl), HttpMethod.GET);

        JSONObject responseJson = connection.getResponseJson();
        // After parsing, the response must contain a boolean "workStatus"; getBoolean throws if it
        // is missing or not a boolean.
        responseJson = httpInstance.parseResultJsonFromResponse(responseJson);
        if (responseJson.getBoolean("workStatus")) {
            saveAuthenticationSecret(responseJson.getString("authenticationToken"));
            return;
        }
        // The server's "message" becomes the exception text when workStatus is false.
        throw new RuntimeException(responseJson.getString("message"));
    }

    @Override
    public void rotateSecrets() throws Exception {

        String appUrl = CommandServerDetails.getActiveHttpURL();
        appUrl = appUrl + "?requestType=rotateAuthToken";
        AppGatewayHttp httpInstance = AppGatewayHttpProvider.getConnectionObject();
        AppGatewayURLConnection connection = httpInstance.getUrlConnectionObject(new URL(appUrl), HttpMethod.GET);
        // Reads authSecretBytes directly rather than through getAuthToken, so the token must
        // already have been loaded; decoding null bytes throws.
        connection.setRequestHeader("appgateway-secret",new String(Base64.getDecoder().decode(authSecretBytes), StandardCharsets.UTF_8));
        connection.setRequestHeader("session-secret-indentity", getSessionToken());

        JSONObject responseJson = connection.getResponseJson();
        responseJson = httpInstance.parseResultJsonFromResponse(responseJson);
        if (responseJson.getBoolean("workStatus")) {
            saveAuthenticationSecret(responseJson.getString("authenticationToken"));
            return;
        }
        throw new RuntimeException(responseJson.getString("message"));
    }

    @Override
    public void saveAuthenticationSecret(String authToken) throws Exception{

        File keyFile = getAuthKeyFilePath();
        // The old file is deleted and a new one created, so the encrypted token is written into an
        // empty file.
        if(keyFile.exists()){
            keyFile.delete();
        }
        keyFile.createNewFile();
        FileUtils.io.fileWriter(keyFile, false, writeStream -> {
            // Any failure, including a false status from encryptString, leaves the writer callback
            // as a RuntimeException.
            try {
                ResultObject<String> encryptedObject = AgEd.getInstance().encryptString(authToken);
                if (encryptedObject.status()) {
                    writeStream.write(encryptedObject.resultData().getBytes(StandardCharsets.UTF_8));
                } else {
                    throw new RuntimeException("Error in encrypting the authtoken");
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    private static File getAuthKeyFilePath(){

        return new File(AgProps.AUTH_KEY_FILE_PATH);
    }

    private static String constructServerURL(AGServerDetails agServerDetails) {
        // Builds the URL from the https scheme, the remote host URL, a slash and the servlet path.
        return Helpers.Strings.append("https://", agServerDetails.remotePrimaryHostHttpUrl(), "/", AgProps.HTTP_SERVLET_PATH);
    }
}
