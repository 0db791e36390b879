/*
 * Serializable header data for one email: title, sender, receiver, receivedAt time and a list of
 * folders, with Lombok accessors, constructors and builder.
 */
package ai.torlavio.solutions.commons.report.email;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.List;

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
public class EmailMetadata implements Serializable {

    private String title;
    private String sender;
    private String receiver;
    private ZonedDateTime receivedAt;

    private List<String> folders;

}
