/*
 * Holds one file-system hit for a report and extends the shared report item type. It records the
 * hit's identity and location, its score, risk level and status, timing, timestamps, and a map
 * from string keys to integer counts. Lombok generates getters, setters, both constructors and a
 * builder whose methods are named setType, setScore and so on.
 */
package ai.torlavio.solutions.commons.report.file;

import ai.torlavio.solutions.commons.report.HitScale;
import ai.torlavio.solutions.commons.report.ReportItem;
import ai.torlavio.solutions.commons.report.RiskLevel;
import ai.torlavio.solutions.commons.report.Status;

import java.time.ZonedDateTime;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder(setterPrefix = "set")
@AllArgsConstructor
@NoArgsConstructor
public class FileSystemHitReportItem extends ReportItem {
    private String type;
    private String uuid;
    private String path;
    /**
     * Score that the comparator uses to break ties between hits with equal risk values.
     */
    private Double score;
    private RiskLevel risk;
    private Status status;
    private Long elapsedTime;
    private String structure;
    private HitScale scale;
    private ZonedDateTime createdAt;
    private ZonedDateTime modifiedAt;
    private Map<String, Integer> piTypes;
}
