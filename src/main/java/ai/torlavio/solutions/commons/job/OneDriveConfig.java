/*
 * Serializable OneDrive scan settings built with Lombok. They hold an enabled flag, an
 * image-scanning flag and a list of file extension strings, and each field stays null until set.
 */
package ai.torlavio.solutions.commons.job;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class OneDriveConfig implements Serializable {
  private Boolean enabled;
  private Boolean scanImages;
  private List<String> fileExtensions;
}
