/*
 * Scans each file met in a directory walk with a content scanner that writes context statistics
 * into a given results folder. The constructor checks that the folder exists, initialises the
 * Settings singleton, turns on debug, points the stats at the folder and wraps an AiContentScanner
 * in a FileSystemScanner. scanTree hands each visited file to scan and counts attempts and
 * failures. main runs one walk on fixed paths.
 */
package ai.torlavio.solutions.file.scanner;

import ai.torlavio.solutions.commons.scanner.settings.app.AppSettings;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import com.torlavio.cerbers.scanner.AiContentScanner;
import com.torlavio.cerbers.scanner.Settings;
import com.torlavio.filescanner.filescan.FileSystemScanner;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;

@Slf4j
public class FolderScanner {
    private final FileSystemScanner scanner;
    /**
     * Never reset, so a second scanTree on the same instance keeps adding to both counters.
     */
    private int scannedCount = 0;
    private int failedCount = 0;

    public FolderScanner(Path resultsFolder) {
        Objects.requireNonNull(resultsFolder, "Results folder is null");
        File file = resultsFolder.toFile();
        if (!file.exists()) {
            log.error("Results folder does not exist: {}", resultsFolder);
            throw new IllegalArgumentException("Results folder does not exist: " + resultsFolder);
        }
        // Must run before the scanner settings and word dictionary are read below.
        Settings.INSTANCE.initializeTest();

        AppSettings scannerSettings = Settings.INSTANCE.getScannerSettings();
        scannerSettings.setDebug(true);
        scannerSettings.setContextStatsFolder(resultsFolder.toString());

        AiContentScanner scanner = new AiContentScanner(Settings.INSTANCE.getWordDictionary(), scannerSettings);
        this.scanner = new FileSystemScanner(scanner, null);
    }

    public FileScanResult scan(String filePath) {
        return this.scanner.scanFile(filePath);
    }

    public void scanTree(Path rootDir) throws IOException {
        SimpleFileVisitor visitor = new SimpleFileVisitor<Path>() {
            @Override
            public @NonNull FileVisitResult visitFile(@NonNull Path file,
                                                      @NonNull BasicFileAttributes attrs) {
                try {
                    // Counted before the scan, so failures are included: 10 files with 2 failing
                    // end with scannedCount 10 and failedCount 2.
                    scannedCount++;
                    scan(file.toString());
                    log.info("Scanned file {}: {} ", scannedCount, file);
                } catch (Exception e) {
                    failedCount++;
                    log.error("Failed to scan: {}", file);
                }
                // Returned after a failure too, so one bad file does not stop the walk.
                return FileVisitResult.CONTINUE;
            }
        };
        // An I/O error while reading the tree itself is not caught above and propagates out of
        // this call.
        Files.walkFileTree(rootDir, visitor);
    }

    public static void main(String[] args) {
        try {
            Path rootDir = Path.of("/acme-full-document-learning/pl");
            Path resultsFolder = Path.of("/acme_context_stats/full-document-learning-5a");
            FolderScanner fileVisitor = new FolderScanner(resultsFolder);
            fileVisitor.scanTree(rootDir);
        } catch (Exception e) {
            // Any failure, including a missing results folder, is logged here rather than
            // rethrown.
            log.error("Error during file scanning: {}", e.getMessage(), e);
        }
    }
}
