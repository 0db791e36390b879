/*
 * Serializable form whose single details string gives free text for cancelling a task, set through
 * withDetails on the builder or a setter.
 */
package ai.torlavio.solutions.commons.task;

import java.io.Serializable;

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
public class TaskCancelForm implements Serializable {
    private String details;
}
