/*
 * Mutable record of one scan of a single resource within a job, holding its status, report,
 * timestamps and progress counters; Lombok adds accessors, both constructors and a builder with
 * withX setters.
 */
package ai.torlavio.solutions.commons.task;

import ai.torlavio.solutions.commons.action.ScanReport;
import ai.torlavio.solutions.commons.scanner.resource.dto2.ResourceDTO;

import java.time.ZonedDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder(builderMethodName = "builder", buildMethodName = "build", setterPrefix = "with")
@NoArgsConstructor
@AllArgsConstructor
public class ScanTask {
    private UUID id;
    private TaskStatus status;
    private UUID jobId;
    private ResourceDTO resource;
    private ScanReport report;
    private ZonedDateTime startedAt;
    private ZonedDateTime updatedAt;
    /**
     * Boxed Integer, so processed and total stay null until set, where an int would default to
     * zero.
     */
    private Integer processed;
    private Integer total;
    private String details;
}
