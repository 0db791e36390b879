/*
 * Wraps a list of Action objects under a single content field, so a collection travels as one
 * object.
 */
package ai.torlavio.solutions.commons.action;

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
public class ActionDTO {

    private List<Action> content;
}
