/*
 * Checks which remote server versions each versioning class accepts. The on-premise class accepts
 * only 5.0. The cloud class accepts 4.0 and 5.0. Both reject 4.5 and null.
 */
package com.calvodex.appgateway.server.admin.versioning;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgVersioningRulesTest {

    @Test
    void onPremiseAcceptsOnlyFive() {
        AgVersioningImpl versioning = new AgVersioningImpl();
        // 5.0 is the only value the on-premise class accepts here; 4.0 and 4.5 both fail.
        assertTrue(versioning.isRemoteVersionSupported(5.0));
        assertFalse(versioning.isRemoteVersionSupported(4.0));
        assertFalse(versioning.isRemoteVersionSupported(4.5));
        // A null version is rejected instead of throwing.
        assertFalse(versioning.isRemoteVersionSupported(null));
    }

    @Test
    void cloudAcceptsFourAndFive() {
        AgCloudVersioningImpl versioning = new AgCloudVersioningImpl();
        assertTrue(versioning.isRemoteVersionSupported(4.0));
        assertTrue(versioning.isRemoteVersionSupported(5.0));
        // Only exact versions pass; a value between two accepted versions is refused.
        assertFalse(versioning.isRemoteVersionSupported(4.5));
        assertFalse(versioning.isRemoteVersionSupported(null));
    }
}
