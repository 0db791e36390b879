/*
 * Serializable bundle of a scan report, its hits, task instructions and sender details, which
 * ReportService seals into an encrypted file and reads back; Lombok generates accessors, both
 * constructors and a builder.
 */
package ai.torlavio.solutions.scanner.report.service.controller.report.dto;

import ai.torlavio.solutions.commons.report.ReportItem;
import ai.torlavio.solutions.commons.report.ScanReportCreateForm;
import ai.torlavio.solutions.commons.task.ScanTaskInstructions;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ReportDetailsDTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps saved reports readable after compatible class changes;
     * changing it makes deserialization of older files fail.
     */
    private static final long serialVersionUID = 7985600963296742392L;

    private ScanReportCreateForm report;
    private List<ReportItem> hits;
    private ScanTaskInstructions instructions;
    private String login;
    private UUID organizationId;
    private boolean sendReport;
    private boolean sendHits;
}
