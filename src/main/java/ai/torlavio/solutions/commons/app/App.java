/*
 * Names an application and its version; Lombok generates accessors even though the fields are
 * package-private.
 */
package ai.torlavio.solutions.commons.app;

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
public class App {
    String name;
    String version;
}
