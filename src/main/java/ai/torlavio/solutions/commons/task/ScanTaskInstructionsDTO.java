/*
 * Serializable wrapper that carries a list of scan task instructions in content; the no-args
 * constructor leaves content null, not an empty list.
 */
package ai.torlavio.solutions.commons.task;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder(builderMethodName = "builder", buildMethodName = "build", setterPrefix = "with")
@NoArgsConstructor
@AllArgsConstructor
public class ScanTaskInstructionsDTO implements Serializable {
    private List<ScanTaskInstructions> content;
}
