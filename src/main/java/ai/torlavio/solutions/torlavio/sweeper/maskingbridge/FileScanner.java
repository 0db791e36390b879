package ai.torlavio.solutions.torlavio.sweeper.maskingbridge;

import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

/**
 * The gate to the core scanner, reduced to what this bridge needs: scan one named
 * stream under settings.
 */
@FunctionalInterface
public interface FileScanner {

    /**
     * Scans one stream under the given settings.
     *
     * @param fileName the name given the stream
     * @param stream   the bytes to scan
     * @param settings the scan's settings
     * @param cancel   tells whether the scan is cancelled
     * @return the core's scan result, or {@code null} when it gave none
     */
    FileScanResult scan(java.lang.String fileName, InputStream stream, ScanSettings settings, BooleanSupplier cancel);
}
