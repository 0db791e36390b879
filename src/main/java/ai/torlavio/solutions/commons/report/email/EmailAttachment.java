/*
 * Describes one email attachment as a ReportItem: its path, score, risk, status, elapsed time,
 * structure, scale and piTypes data, with Lombok accessors, both constructors and a builder.
 */
package ai.torlavio.solutions.commons.report.email;

import ai.torlavio.solutions.commons.report.HitScale;
import ai.torlavio.solutions.commons.report.ReportItem;
import ai.torlavio.solutions.commons.report.RiskLevel;
import ai.torlavio.solutions.commons.report.Status;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The builder and all-args constructor cover only the fields declared in this class, so they never
 * set inherited ReportItem fields.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmailAttachment extends ReportItem {

    private String path;
    private Double score;
    private RiskLevel risk;
    private Status status;
    private Long elapsedTime;

    private String structure;
    private HitScale scale;
    private List<String> piTypes;
    private Map<String, Integer> piTypeCounters;

}
