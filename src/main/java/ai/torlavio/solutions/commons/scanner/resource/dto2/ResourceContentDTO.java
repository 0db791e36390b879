/*
 * Mutable wrapper that holds exactly one ResourceDTO under a content field, with both
 * constructors.
 */
package ai.torlavio.solutions.commons.scanner.resource.dto2;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ResourceContentDTO implements Serializable {

    private ResourceDTO content;
}
