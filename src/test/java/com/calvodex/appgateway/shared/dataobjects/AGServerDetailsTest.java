package com.calvodex.appgateway.shared.dataobjects;

import com.calvodex.appgateway.shared.utils.inout.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AGServerDetailsTest {

    private static String readBack(String content) throws Exception {
        File file = Files.createTempFile("config", ".json").toFile();
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
        return FileUtils.nio.fileReader(file);
    }

    @Test
    void refusesWhatIsNotAConfigurationFile() throws Exception {
        String properties = readBack("remote.server.primary.hostname=localhost\nremote.server.primary.port.http=9443\n");
        assertThrows(IllegalArgumentException.class, () -> AGServerDetails.parseConfigurationString(properties));

        String noWssUrl = readBack("{\"remotePrimaryHostHttpUrl\":\"localhost:9443\",\"wssPath\":\"wsconnect\"}");
        assertThrows(IllegalArgumentException.class, () -> AGServerDetails.parseConfigurationString(noWssUrl));
    }

    @Test
    void acceptsSampleStyleFileWithDefaults() throws Exception {
        AGServerDetails details = AGServerDetails.parseConfigurationString(readBack("{\n"
                + "  \"remotePrimaryHostHttpUrl\": \"localhost:9443\",\n"
                + "  \"remotePrimaryHostWssUrl\": \"localhost:9444\",\n"
                + "  \"httpPath\": \"appgateway\",\n"
                + "  \"wssPath\": \"wsconnect\",\n"
                + "  \"oneTimeToken\": \"sample-one-time-token\"\n"
                + "}\n"));

        assertEquals("localhost:9443", details.remotePrimaryHostHttpUrl());
        assertEquals("localhost:9444", details.remotePrimaryHostWssUrl());
        assertEquals("wsconnect", details.wssPath());
        assertEquals("sample-one-time-token", details.oneTimeToken());
        assertEquals("", details.remoteSecondaryHostHttpUrls());
        assertEquals("", details.remoteSecondaryHostWssUrls());
    }
}
