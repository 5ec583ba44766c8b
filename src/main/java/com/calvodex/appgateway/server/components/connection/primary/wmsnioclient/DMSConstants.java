/*
 * Key names and integer mtype codes that DMSServlet.handleMessage switches on to route each DMS
 * message; as switch case labels, the codes must stay distinct from each other.
 */
package com.calvodex.appgateway.server.components.connection.primary.wmsnioclient;

public class DMSConstants {
     public static final String MTYPE = "mtype";
     public static final int AUTH_SUCCESS_MTYPE = 0;
     public static final int MESSAGE_MTYPE = 650;
     public static final int DDOS_BLOCK_MTYPE = 660;
     public static final int SERVICE_DOWN_MTYPE = 670;
     public static final int EXPIRY_MTYPE=-11;
     public static final int AUTH_FAILURE_MTYPE = -5;
     public static final int RECONNECT_TO_NEW_URL_MTYPE = -1;

     /**
      * Under this key, data messages carry a nested object holding data, and the reconnect type
      * carries a host:port string.
      */
     public static final String MESSAGE = "msg";
     public static final String DATA = "data";

     public static final String ZUID = "zuid";
     public static final String AUTH_KEY = "key";
     public static final String AUTH_DETAILS = "authdetails";
     public static final String PRODUCT_ID = "prd";
     public static final String CLUSTER_HEADER = "x-cluster";
}
