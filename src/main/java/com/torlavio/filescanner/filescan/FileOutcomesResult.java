/*
 * Extends the inherited scan record with a list of per-file processing outcomes, and adds a
 * constructor that fills the inherited position, status and scan time alongside the list.
 */
package com.torlavio.filescanner.filescan;

import ai.torlavio.solutions.commons.file.storage.FileProcessingOutcome;
import ai.torlavio.solutions.commons.report.Status;

import com.torlavio.cerbers.scanner.ScanRecord;

import java.time.ZonedDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
public class FileOutcomesResult extends ScanRecord {
    @Getter
    @Setter
    private List<FileProcessingOutcome> outcomes;

    /**
     * Assigns the inherited fields directly after super() and keeps the given list itself, without
     * copying it.
     */
    public FileOutcomesResult(List<FileProcessingOutcome> outcomes, long position, Status status, ZonedDateTime scannedAt) {
        super();
        this.position = position;
        this.status = status;
        this.scannedAt = scannedAt;

        this.outcomes = outcomes;
    }
}
