package com.calvodex.appgateway.shared.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public class Helpers {

    public static class Strings {

        /**
         * Concatenates the parts; a null part gives "null".
         */
        public static String append(Object... parts) {
            StringBuilder builder = new StringBuilder();
            for (Object part : parts) {
                builder.append(part);
            }
            return builder.toString();
        }

        /**
         * Joins the items with the separator.
         */
        public static String build(Collection<?> items, String separator) {
            return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
        }

        /**
         * Splits "a, b,c" into its trimmed values.
         */
        public static String[] splitCSVString(String csv) {
            return Arrays.stream(csv.split(",")).map(String::trim).toArray(String[]::new);
        }
    }
}
