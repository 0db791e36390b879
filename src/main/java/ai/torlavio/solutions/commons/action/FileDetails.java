/*
 * Carries a file's path with its creation and modification times as zoned timestamps, as attached
 * to an Action.
 */
package ai.torlavio.solutions.commons.action;

import java.time.ZonedDateTime;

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
public class FileDetails {

    private String path;
    private ZonedDateTime createdAt;
    private ZonedDateTime modifiedAt;
}
