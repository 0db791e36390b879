/*
 * Base for scanners that wrap a ScanHandler delegate and report to an optional
 * ScanProgressListener. Status changes are forwarded as the current file, progress is forwarded as
 * position and total, and a null listener is skipped.
 */
package com.torlavio.cerbers.scanner;

import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractScanner {

    protected final ScanHandler<ScanResult, ScannerMarker> delegate;
    protected ScanProgressListener listener;
    /**
     * This initial value is set directly, so it is never sent to the listener; only setStatus
     * reports.
     */
    protected String status = "Created";

    protected AbstractScanner(ScanHandler<ScanResult, ScannerMarker> delegate, ScanProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    public void setStatus(String status) {
        this.status = status;
        if (listener != null) {
            this.listener.reportCurrentFile(status);
        }
    }

    public void reportProgress(int position, int total) {
        if (listener != null) {
            this.listener.reportProgress(position, total);
        }
    }

    /**
     * Returns the lower-cased text after the last dot, e.g. Report.PDF gives pdf and a.tar.gz
     * gives gz. A null name, a name with no dot, or a name ending in a dot gives an empty string.
     */
    public static String getFileExtension(String filename) {
        if (filename == null) {
            return ""; // no file name
        }
        int lastIndex = filename.lastIndexOf(".");
        if (lastIndex == -1) {
            return ""; // Empty extension
        } else {
            return filename.substring(lastIndex + 1).toLowerCase(); // Extract and lowercase the extension
        }
    }

}
