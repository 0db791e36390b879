/*
 * Mutable holder for a single token string, with Lombok accessors and constructor.
 */
package ai.torlavio.solutions.commons.scanner.credentials;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class Token {
    private String token;
}
