/*
 * Serializable result for an email body, holding score, risk, status, elapsed time, structure,
 * scale and piTypes data, built through Lombok's builder or either constructor.
 */
package ai.torlavio.solutions.commons.report.email;

import ai.torlavio.solutions.commons.report.HitScale;
import ai.torlavio.solutions.commons.report.RiskLevel;
import ai.torlavio.solutions.commons.report.Status;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmailBody implements Serializable {

    private Double score;
    private RiskLevel risk;
    private Status status;
    private Long elapsedTime;

    private String structure;
    private HitScale scale;
    private List<String> piTypes;
    private Map<String, Integer> piTypeCounters;

}
