/*
 * Callback contract for reporting scan progress, current file, and cancellation.
 */
package com.torlavio.cerbers.scanner;

public interface ScanProgressListener {
    void reportProgress(int current, int total);
    void reportCurrentFile(String fileName);
    boolean isCancelled();
    void cancel();
}
