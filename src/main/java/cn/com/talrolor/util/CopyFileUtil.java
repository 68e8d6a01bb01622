package cn.com.talrolor.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CopyFileUtil {
    /**
     * Copies tmp over live (replacing its content), then writes the empty done marker.
     * tmp stays in place.
     */
    public static void copyFile(File tmp, File live, File done) throws IOException {
        Files.copy(tmp.toPath(), live.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (!done.exists()) {
            done.createNewFile();
        } else {
            // refresh the marker's time so readers see a new file set
            done.setLastModified(System.currentTimeMillis());
        }
    }
}
