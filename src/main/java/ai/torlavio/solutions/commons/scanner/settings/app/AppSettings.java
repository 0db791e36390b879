/*
 * Mutable holder for application-wide scanner settings: file names, model identifiers, report
 * templates and boolean switches, filled by a Lombok builder or by setters, with no logic of its
 * own.
 */
package ai.torlavio.solutions.commons.scanner.settings.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Builder methods take the with prefix, such as withDebug(true); fields left unset stay null, or
 * false for booleans.
 */
@Builder(setterPrefix = "with")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class AppSettings
{
    private String dictionaryFileName;
    private String searchFileName;
    private String imageScannerFileName;
    private String language;

    private String aiWordModel;
    private String aiPiiParaModel;
    private String aiPiiDataModel;
    private String aiSearchModel;

    private String reportTemplateFile;
    private String reportTemplateEmail;

    private boolean debug;
    private String debugModelFolder;

    private boolean debugFile;

    private boolean excelReport;
    private String excelReportFolder;

    private boolean collectContextStats;
    private String contextStatsFolder;

    private boolean fileTypeDetection;
    private boolean fileTypeBuilder;

    private boolean textOnlyMode;

}
