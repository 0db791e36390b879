/*
 * Packs and unpacks report data, both in memory and through temporary files. On the read side,
 * unzipToString joins the archive's contents into text, and unzipToObject passes that text to the
 * JSON converter. On the write side, a file named from a random UUID is written into reportDir,
 * read back into a byte array by readFileBytes, and then deleted. Every step logs a failure and
 * rethrows it as ZipException, except deleteFile, which only logs.
 */
package ai.torlavio.solutions.commons.archive;

import com.torlavio.cerber.scanner.exptions.ZipException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Workbook;
import org.jetbrains.annotations.NotNull;

@Slf4j
public class ArchiveUtils {

    private final JsonConverter converter = new JsonConverter();

    /**
     * Decompresses the archive to UTF-8 text and parses it into type. Unzip failures surface as
     * ZipException, while parse errors from the converter propagate unchanged.
     */
    public <T> T unzipToObject(byte[] input, Class<T> type) throws ZipException {
        String json = unzipToString(input);
        return converter.fromJson(json, type);
    }

    public String unzipToString(byte[] input) throws ZipException {
        // All entries go into one output buffer, so an archive with two file entries yields their
        // texts joined with no separator.
        try (InputStream inputByteArrayStream = new ByteArrayInputStream(input);
            ZipInputStream zipInputStream = new ZipInputStream(inputByteArrayStream);
            ByteArrayOutputStream outputByteArrayStream = new ByteArrayOutputStream()) {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            byte[] buffer = new byte[1024];
            while (zipEntry != null) {
                // A directory entry aborts the whole unzip; the IOException is caught below and
                // rethrown as ZipException.
                if (zipEntry.isDirectory()) {
                    throw new IOException("Failed to create");
                }
                int len;
                // read returns -1 at the end of the current entry, which ends this loop before the
                // next entry is fetched.
                while ((len = zipInputStream.read(buffer)) > 0) {
                    outputByteArrayStream.write(buffer, 0, len);
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            zipInputStream.closeEntry();
            // An archive with no entries skips the loop and gives an empty string.
            return outputByteArrayStream.toString(StandardCharsets.UTF_8);
        } catch (Exception exception) {
            log.error("Unzip and convert to string failed", exception);
            throw new ZipException("Unzip and convert to string failed", exception);
        }
    }

    /**
     * Zips text as a single entry and returns the archive bytes. reportDir is joined to the name
     * by plain concatenation, so it must end with a path separator.
     */
    public byte[] zipTextReport(String text, ZonedDateTime finish, String reportDir) throws ZipException {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss");
        // The entry name is a UUID, a dash, finish formatted with hyphens instead of colons, and
        // .text. The zip path adds .zip, so reportDir reports/ gives
        // reports/<uuid>-<timestamp>.text.zip.
        String nodePrefix = UUID.randomUUID() + "-" + finish.format(dateTimeFormatter) + ".text";
        File directory = new File(reportDir);
        ensureDirectory(directory);
        String targetZip = reportDir + nodePrefix + ".zip";
        File file = new File(targetZip);
        writeZipFile(nodePrefix, text.getBytes(), file);
        byte[] array = readFileBytes(file);
        // Runs only after the bytes are read; if removal fails it is just logged and the bytes are
        // still returned.
        deleteFile(targetZip);
        return array;
    }


    /**
     * Follows the same temporary-file path as zipTextReport, but writes a plain .xlsx with no zip
     * wrapper; reportDir again needs a trailing separator.
     */
    public byte[] excelReport(Workbook workbook, String reportDir) throws ZipException {
        String nodePrefix = "report_" + UUID.randomUUID() + ".xlsx";
        File directory = new File(reportDir);
        ensureDirectory(directory);
        return writeExcelReport(workbook, reportDir + nodePrefix);
    }

    @NotNull
    private byte[] writeExcelReport(Workbook workbook, String targetExcel) throws ZipException {
        byte[] array;
        try (FileOutputStream fileOutputStream = new FileOutputStream(targetExcel)) {
            workbook.write(fileOutputStream);
            File file = new File(targetExcel);
            array = readFileBytes(file);
        } catch (Exception exception) {
            log.error("Excel report failed", exception);
            throw new ZipException("Excel exception", exception);
        }
        // Placed after the try so the output stream is closed before the file is removed.
        deleteFile(targetExcel);
        return array;
    }

    /**
     * Failures such as a missing file are logged and swallowed, so callers never get an exception
     * from here.
     */
    public void deleteFile(String fileName) {
        try {
            Files.delete(Path.of(fileName));
        } catch (IOException exception) {
            log.error("Removing file failed", exception);
        }
    }

    private void ensureDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Writes bytes as one entry named nodePrefix, overwriting file. Closing the zip stream, which
     * happens first among the try resources, finishes the archive on disk.
     */
    public void writeZipFile(String nodePrefix, byte[] bytes, File file) throws ZipException {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            zipOutputStream.putNextEntry(new ZipEntry(nodePrefix));
            byte[] tmp = new byte[1024];
            int availableBytes;
            // ByteArrayInputStream returns -1 at its end; with a non-empty buffer it never returns
            // 0, so every pass writes data.
            while ((availableBytes = inputStream.read(tmp)) >= 0) {
                zipOutputStream.write(tmp, 0, availableBytes);
            }
        } catch (Exception exception) {
            log.error("Zip report failed", exception);
            throw new ZipException("Zip exception", exception);
        }
    }

    /**
     * Reads the whole file into memory in 8000-byte chunks. An empty file yields an empty array,
     * and a missing file becomes ZipException.
     */
    public byte[] readFileBytes(File file) throws ZipException {
        try (InputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[8000];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (Exception exception) {
            log.error("File report failed", exception);
            throw new ZipException("File exception", exception);
        }
    }
}
