/*
 * Progress update carrying processed and total counts as nullable Integers; unlike the other forms
 * here, it is not Serializable.
 */
package ai.torlavio.solutions.commons.task;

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
public class TaskUpdateProgressForm {
    private Integer processed;
    private Integer total;
}
