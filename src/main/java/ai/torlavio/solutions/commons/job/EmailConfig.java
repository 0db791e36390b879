/*
 * Serializable settings for email scanning, built with Lombok. They hold an enabled flag, switches
 * for message content, attachments and images, a list of file extension strings, and a time window
 * from searchFrom to searchTo.
 */
package ai.torlavio.solutions.commons.job;

import java.io.Serializable;
import java.time.ZonedDateTime;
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
public class EmailConfig implements Serializable {
  private Boolean enabled;
  private Boolean scanContent;
  private Boolean scanAttachments;
  private Boolean scanImages;
  private List<String> fileExtensions;
  private ZonedDateTime searchFrom;
  private ZonedDateTime searchTo;
}
