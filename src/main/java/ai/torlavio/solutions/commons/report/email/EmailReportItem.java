/*
 * Top-level report entry for one email, combining its metadata, body and attachment list with its
 * own score, risk, status and elapsed time.
 */
package ai.torlavio.solutions.commons.report.email;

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

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmailReportItem extends ReportItem {

    private String type;
    
    private EmailMetadata metadata;
    private EmailBody body;
    private List<EmailAttachment> attachments;

    private Double score;
    private RiskLevel risk;
    private Status status;
    private Long elapsedTime;

    private List<String> structures;
    /**
     * Here piTypes is a Map from String to Integer, while EmailBody and EmailAttachment declare
     * piTypes as a List of Strings.
     */
    private Map<String, Integer> piTypes;

}
