/*
 * Wraps a list of App entries under a single content field, so a collection travels as one object.
 */
package ai.torlavio.solutions.commons.app;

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
public class AppDTO {
    private List<App> content;
}
