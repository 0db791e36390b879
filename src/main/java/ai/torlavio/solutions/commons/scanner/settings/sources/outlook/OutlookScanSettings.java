/*
 * Holds Outlook scan options: file extensions, a date range and switches for scanning content and
 * attachments; instances come from the builder, as no public constructor is declared.
 */
package ai.torlavio.solutions.commons.scanner.settings.sources.outlook;

import java.util.Date;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder(setterPrefix = "with")
@Getter
@Setter
public class OutlookScanSettings
{
    private Set<String> fileScanExtensions;
    private Date dateFrom;
    private Date dateTo;
    private boolean scanningContent;
    private boolean scanningAttachment;

}
