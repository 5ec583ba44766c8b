/*
 * Keeps one process-wide AppGatewayHttp implementation in a static field, loading it once in the
 * class initializer and retrying on demand in getConnectionObject while the field is still null.
 */
package com.calvodex.appgateway.server.components.connection.http;

import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.util.Objects;
import java.util.Optional;

public class AppGatewayHttpProvider {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AppGatewayHttpProvider.class.getName());

    /**
     * Implementation instance for {@link AppGatewayHttp}
     */
    private static AppGatewayHttp httpImplInstance;

    static {

        loadInstance();
    }


    public static AppGatewayHttp getConnectionObject () {
        // If both the static load and this retry fail, the field stays null and null is returned
        // to the caller.
        return Optional.ofNullable (httpImplInstance).orElseGet ( () -> {

            loadInstance();
            return httpImplInstance;
        });
    }

    private static void loadInstance () {

        try {

            // This early return stops a later call from replacing an instance that already loaded.
            if (!Objects.isNull(httpImplInstance)) {

                return;
            }

            httpImplInstance = AgServiceClassLoader.loadFirst(AppGatewayHttp.class, new DefaultAppGatewayHttp());
            LOGGER.info("Loaded ", AppGatewayHttpProvider.class.getName(), " instance of", httpImplInstance.getClass().getName());
        }
        catch (Exception exception) {

            // Failures are only logged, so the field keeps its previous value.
            LOGGER.exception(exception);
        }
    }
}
