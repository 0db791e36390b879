package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.Persisted;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.FileDate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.ZoneId;
import java.util.Optional;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The dates a file kept about itself, in the form they were read in. */
@Getter
@Setter
@NoArgsConstructor
@Persisted
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileTimeline {

  /** The edit date as read. */
  private String editedAt;

  /**
   * The edit date, read against {@code zone}; empty where {@link FileDate#read} yields none.
   */
  public Optional<FileDate> edit(ZoneId zone) {
    // editedAt may be null, so whether an empty result follows depends on FileDate.read.
    return Optional.ofNullable(FileDate.read(editedAt, zone));
  }
}
