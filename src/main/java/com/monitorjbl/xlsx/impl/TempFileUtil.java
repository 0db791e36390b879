/*
 * Copies an input stream into a newly created temporary file with an .xlsx suffix, reading chunks
 * of the given buffer size, and closes the stream in a finally block once the file exists.
 */
package com.monitorjbl.xlsx.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class TempFileUtil {

    public static File writeInputStreamToFile(InputStream is, int bufferSize) throws IOException {
        File f = Files.createTempFile("tmp-", ".xlsx").toFile();
        try (FileOutputStream fos = new FileOutputStream(f)) {
            byte[] buffer = new byte[bufferSize];

            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } finally {
            is.close();
        }
        return f;
    }

}
