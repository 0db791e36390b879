/*
 * Serializable record of one caught throwable, keeping only its class name, message and cause text
 * as strings, so results can carry failure details.
 */
package ai.torlavio.solutions.file.scanner.result.exception;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
public class ExceptionInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 5678623732359268147L;

	private String exceptionClass;
	private String exceptionMessage;
	private String exceptionCause;
}
