/*
 * Records the outcome of one scan job: when it completed, its scores, size, elapsed time and the
 * sets of types and structures found.
 */
package ai.torlavio.solutions.commons.action;

import ai.torlavio.solutions.commons.job.JobType;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;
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
public class ScanReport {

    private UUID id;
    private JobType type;
    private ZonedDateTime completedAt;
    /**
     * Numeric fields are boxed, so a report built without them keeps null rather than zero.
     */
    private Double score;
    private Map<String, Double> alternativeScores;
    private String dictionaryVersion;
    private Long elapsedTime;
    private Integer size;
    private Set<String> piTypes;
    private Set<String> structures;
}
