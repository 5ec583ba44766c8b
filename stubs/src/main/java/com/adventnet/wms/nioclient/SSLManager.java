// Stand-in for the outside NIO client's SSL settings (com.adventnet.wms.nioclient.SSLManager).
package com.adventnet.wms.nioclient;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Client TLS settings for WebSocketRequest. Unless all domains are allowed, a request connects
 * only to a valid domain (when any are set); unless all hosts are allowed, it checks the
 * certificate's host name. TLS versions in the ignore list are not offered, except to the domains
 * in the ignore-version domain list.
 */
public final class SSLManager {

    private static Set<String> validDomains = new HashSet<>();
    private static boolean allowAllDomains;
    private static boolean allowAllHosts;
    private static final Set<String> IGNORED_SSL_VERSIONS = new HashSet<>();
    private static final Set<String> IGNORE_SSL_VERSION_DOMAINS = new HashSet<>();
    private static SSLContext sslContext;

    private SSLManager() {
    }

    /** Comma-separated host names. */
    public static synchronized void setValidDomains(String domains) {
        validDomains = new HashSet<>();
        for (String domain : domains.split(",")) {
            if (!domain.isBlank()) {
                validDomains.add(domain.trim().toLowerCase());
            }
        }
    }

    public static synchronized void setAllowAllDomains(boolean allow) {
        allowAllDomains = allow;
    }

    public static synchronized void setAllowAllHosts(boolean allow) {
        allowAllHosts = allow;
    }

    public static synchronized void addSSLVersionIgnoreList(List<String> versions) {
        IGNORED_SSL_VERSIONS.addAll(versions);
    }

    public static synchronized void addToIgnoreSSLVerDomainList(List<String> domains) {
        domains.forEach(domain -> IGNORE_SSL_VERSION_DOMAINS.add(domain.trim().toLowerCase()));
    }

    /**
     * Builds the client SSLContext over the JVM's default trust store; when all hosts are
     * allowed, its trust manager checks the chain but not the host name.
     */
    public static synchronized void initializeClientManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        TrustManager[] trustManagers = factory.getTrustManagers();
        if (allowAllHosts) {
            trustManagers = new TrustManager[]{new ChainOnlyTrustManager((X509TrustManager) trustManagers[0])};
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers, null);
        sslContext = context;
    }

    /** The context built by initializeClientManager, built now if it has not run. */
    public static synchronized SSLContext getSSLContext() throws GeneralSecurityException {
        if (sslContext == null) {
            initializeClientManager();
        }
        return sslContext;
    }

    /** Whether a request may connect to the host. */
    public static synchronized boolean isAllowedDomain(String host) {
        return allowAllDomains || validDomains.isEmpty() || validDomains.contains(host.toLowerCase());
    }

    /** The TLS parameters for a connection to the host. */
    public static synchronized SSLParameters sslParameters(String host) throws GeneralSecurityException {
        SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
        if (!IGNORE_SSL_VERSION_DOMAINS.contains(host.toLowerCase())) {
            parameters.setProtocols(Arrays.stream(parameters.getProtocols())
                    .filter(version -> !IGNORED_SSL_VERSIONS.contains(version)).toArray(String[]::new));
        }
        return parameters;
    }

    /**
     * Checks the certificate chain against the default trust store but skips the host name check
     * (which the JDK makes inside the engine/socket variants).
     */
    private static final class ChainOnlyTrustManager extends X509ExtendedTrustManager {

        private final X509TrustManager delegate;

        ChainOnlyTrustManager(X509TrustManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }
}
