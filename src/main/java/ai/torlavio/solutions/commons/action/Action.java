/*
 * Describes one dispatched DELETE or HOLD action on a file, with its status, the scan task it
 * belongs to and two free-text notes.
 */
package ai.torlavio.solutions.commons.action;

import ai.torlavio.solutions.commons.task.ScanTask;

import java.time.ZonedDateTime;
import java.util.UUID;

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
public class Action {

    private UUID id;
    private ZonedDateTime dispatchedAt;
    private ActionType type;
    private ActionStatus status;
    /**
     * Holds the whole ScanTask object rather than an identifier, so serializing an Action carries
     * the task with it.
     */
    private ScanTask task;
    private FileDetails file;
    private String dispatcherNote;
    private String ownerNote;
}
