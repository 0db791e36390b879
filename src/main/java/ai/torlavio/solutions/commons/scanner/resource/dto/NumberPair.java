/*
 * Mutable holder for two nullable Integer values, with no-args and all-args constructors.
 */
package ai.torlavio.solutions.commons.scanner.resource.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NumberPair {

    private Integer first;
    private Integer second;
}
