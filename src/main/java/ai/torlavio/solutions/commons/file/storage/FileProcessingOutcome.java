/*
 * Serializable record of one file's scan result: a FileSystemHitReportItem plus the time it was
 * scanned, a dictionary version string and an integer of scan settings. Lombok generates the
 * getters, setters, builder and both constructors, so any field may be left null.
 */
package ai.torlavio.solutions.commons.file.storage;

import ai.torlavio.solutions.commons.report.file.FileSystemHitReportItem;

import java.io.Serial;
import java.io.Serializable;
import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class FileProcessingOutcome implements Serializable {

  @Serial
  private static final long serialVersionUID = 8363600953766842935L;

  private FileSystemHitReportItem hitItem;
  private ZonedDateTime scannedAt;
  private String dictionaryVersion;
  private Integer scanSettings;
}
