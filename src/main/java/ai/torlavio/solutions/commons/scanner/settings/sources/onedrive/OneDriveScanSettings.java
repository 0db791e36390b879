/*
 * Holds OneDrive scan options: result file name, folder and a growable extension set.
 */
package ai.torlavio.solutions.commons.scanner.settings.sources.onedrive;

import java.util.Collection;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder(setterPrefix = "with")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OneDriveScanSettings
{
    private String fileResultName;
    private Set<String> extensions;
    private String folder;

    /**
     * Needs extensions already set to a modifiable set; the no-args constructor or builder leaves
     * it null.
     */
    public void addExtension(String ext) { extensions.add(ext); }

    public void addExtensions(Collection<String> ext) { extensions.addAll(ext); }

}
