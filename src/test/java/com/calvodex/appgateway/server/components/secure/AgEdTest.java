/*
 * Checks that AgEd gives two different ciphertexts for two encryptions of the same text, and that
 * decrypting restores the text. It also checks that changing the first character of a ciphertext
 * makes decryptString report failure through status().
 */
package com.calvodex.appgateway.server.components.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appgateway.server.admin.StandInGateway;
import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;

import org.junit.jupiter.api.Test;

/**
 * AgEd's AES-GCM round trip.
 */
class AgEdTest {

    static {
        // a gateway home of its own
        StandInGateway.HOME.toFile();
    }

    @Test
    void encryptsAndDecrypts() {
        ResultObject<String> first = AgEd.getInstance().encryptString("s3cret-token");
        ResultObject<String> second = AgEd.getInstance().encryptString("s3cret-token");
        assertTrue(first.status());
        assertNotEquals(first.resultData(), second.resultData());
        assertEquals("s3cret-token", AgEd.getInstance().decryptString(first.resultData()).resultData());
        // Swaps the first character between 'A' and 'B', so the ciphertext changes whatever
        // character it starts with.
        String tampered = (first.resultData().charAt(0) == 'A' ? "B" : "A") + first.resultData().substring(1);
        assertFalse(AgEd.getInstance().decryptString(tampered).status());
    }
}
