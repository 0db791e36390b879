/*
 * Records a review's outcomes for one project and file name. An export goes straight to the batch
 * log. A mask-sheet change is first written into the session's file record, then logged as a sheet
 * applied or removed event.
 */
package ai.torlavio.solutions.torlavio.sweeper.app.review;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ExportResult;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileRecordHandle;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public final class ReviewRecordWrites {

  private final ProjectEntity project;
  private final String reviewName;
  private final Supplier<FileRecordHandle> sessionRecord;
  private final BatchLogger batchLogger;

  public void exported(ExportResult export) {
    batchLogger.logReviewExport(project, reviewName, export);
  }

  public void sheetChanged(MaskSheetSummary trace) {
    // The record handle is taken from the supplier on every call. A false result from updateRecord
    // only logs a warning, so the batch event below is still written.
    if (!sessionRecord.get().updateRecord(entry -> entry.withMaskSheet(trace))) {
      log.warn(
          "The mask-sheet trace of {} in project {} was not written to the file index.",
          reviewName,
          project.id());
    }
    // A null trace stands for a removed sheet, and the applied event is skipped because it reads
    // the trace's fields.
    if (trace == null) {
      batchLogger.logEvent(
          project,
          BatchLogger.Event.SHEET_REMOVED,
          "file=" + reviewName);
      return;
    }
    // A missing sheet name is logged as "sheet=-", so the entry always has all three fields.
    batchLogger.logEvent(
        project,
        BatchLogger.Event.SHEET_APPLIED,
        "file=" + reviewName,
        "sheet=" + (trace.sheetName() == null ? "-" : trace.sheetName()),
        "pages=" + trace.pagesCovered(),
        "empty=" + trace.emptyRectangles());
  }
}
