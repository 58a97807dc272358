/*
 * Stand-in for FileUtils of the maker's file library, which no registry serves. Only the members
 * that the app calls.
 */
package common.file.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * Makes the missing parent folders of a file path.
     */
    public static void preparePath(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    /**
     * Copies every byte of input to output. Neither stream is closed.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
    }
}
