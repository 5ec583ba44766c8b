/*
 * Checks that AGServerDetails.parseConfigurationString throws IllegalArgumentException for
 * properties-style text of key=value lines. readBack passes the text through a temp file and
 * FileUtils.nio.fileReader, so the parser gets the string as the file reader returns it.
 */
package com.calvodex.appgateway.shared.dataobjects;

import com.calvodex.appgateway.shared.utils.inout.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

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
    }
}
