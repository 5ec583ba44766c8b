package com.calvodex.appgateway.shared.utils.inout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

public class FileUtils {

    /**
     * Joins the parts with the platform's file separator.
     */
    public static String buildPathString(String[] parts) {
        return String.join(File.separator, parts);
    }

    public static class nio {

        /**
         * @return the whole file as UTF-8 text.
         */
        public static String fileReader(File file) throws IOException {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        }
    }

    public static class io {

        /**
         * Opens the file (appending or truncating), hands the stream to the writer and closes it.
         */
        public static void fileWriter(File file, boolean append, Consumer<OutputStream> writer) throws IOException {
            try (OutputStream outputStream = new FileOutputStream(file, append)) {
                writer.accept(outputStream);
            }
        }
    }
}
