/*
 * Wraps a single mutable User reference that can be read, set or replaced through the generated
 * accessors.
 */
package ai.torlavio.solutions.commons.account;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserHolder {

    private User user;

}
