package com.calvodex.appgateway.shared.utils;

import java.io.File;
import java.security.CodeSource;
import java.util.function.Supplier;

public class CommonUtils {

    /**
     * The folder holding the running jar (for classes run from a folder, that folder's parent);
     * "" when it cannot be found.
     */
    public static final Supplier<String> getCurrentFileParentPath = () -> {
        try {
            CodeSource codeSource = CommonUtils.class.getProtectionDomain().getCodeSource();
            if (codeSource == null) {
                return "";
            }
            File parent = new File(codeSource.getLocation().toURI()).getParentFile();
            return parent == null ? "" : parent.getAbsolutePath();
        } catch (Exception exception) {
            return "";
        }
    };
}
