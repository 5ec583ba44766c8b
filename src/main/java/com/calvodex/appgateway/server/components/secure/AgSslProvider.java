package com.calvodex.appgateway.server.components.secure;

import com.calvodex.appgateway.server.admin.AgProps;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * Custom TLS settings for HTTPS. A null value means the JVM's own applies.
 */
public class AgSslProvider {

    private static final AgSslProvider INSTANCE = new AgSslProvider();

    private static final HostnameVerifier ALLOW_ALL_VERIFIER = (hostName, session) -> true;

    public static AgSslProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Accepts every host name when AgProps.ALLOW_ALL_HOSTS is set, else null.
     */
    public HostnameVerifier getCustomHostnameVerifier() {
        return AgProps.ALLOW_ALL_HOSTS ? ALLOW_ALL_VERIFIER : null;
    }

    /**
     * Always null: the JVM's trust store applies.
     */
    public SSLContext getCustomHttpSSLContext() {
        return null;
    }
}
