/*
 * Mutable holder for a list of ResourceDTO objects; the list may be left null by the no-argument
 * constructor.
 */
package ai.torlavio.solutions.commons.scanner.resource.dto2;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ResourceDTOList {
    private List<ResourceDTO> resources;
}
