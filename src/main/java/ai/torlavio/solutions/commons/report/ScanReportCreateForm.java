/*
 * Mutable, serializable form carrying the values needed to create a scan report: job type,
 * completion time, score and alternative scores by name, dictionary version, elapsed time, size,
 * and sets of PI types and structures.
 */
package ai.torlavio.solutions.commons.report;

import ai.torlavio.solutions.commons.job.JobType;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ScanReportCreateForm implements Serializable {

    private JobType type;

    private ZonedDateTime completedAt;

    /**
     * Wrapper types let these fields stay null, which the builder leaves for any field not set.
     */
    private Double score;

    private Map<String, Double> alternativeScores;

    private String dictionaryVersion;

    private Long elapsedTime;

    private Integer size;

    private Set<String> piTypes;

    private Set<String> structures;

}
