/*
 * Holds one mailbox's login, server, date range and scan options, with Lombok generating
 * accessors, both constructors and a builder whose setters start with "with".
 */
package ai.torlavio.solutions.commons.scanner.settings.email;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder(setterPrefix = "with")
public class EmailUserScanSettings {

    private String username;
    private String password;
    private String hostURL;
    private String port;
    private Set<String> fileScanExtensions;
    private Date dateFrom;
    private Date dateTo;
    private boolean scanningContent;
    private boolean scanningAttachment;
    private String emailScanResult;

    /**
     * Both add methods write into the existing set, so fileScanExtensions must be set first; after
     * the no-argument constructor it is null and the add throws NullPointerException.
     */
    public void addFileScanExtension(String extensions){
        this.fileScanExtensions.add(extensions);
    }

    public void addFileScanExtensions(Collection<String> extensions){
        this.fileScanExtensions.addAll(extensions);
    }
}
