package cn.tallario.ikiw_vinocr.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

    /** The file's bytes; IOException when it can't be read (also for a null path). */
    public static byte[] readFileByBytes(String path) throws IOException {
        if (path == null) {
            throw new IOException("no file");
        }
        return Files.readAllBytes(new File(path).toPath());
    }
}
