package com.ralnoro.ci.services.common.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Creates an empty file, and the folders it needs.
     */
    public static File createFile(String path) throws IOException {
        File file = new File(path);
        // Taken from the absolute path, so a bare relative name still gets the working directory
        // as its parent.
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        // An existing file is left as it is.
        file.createNewFile();
        return file;
    }
}
