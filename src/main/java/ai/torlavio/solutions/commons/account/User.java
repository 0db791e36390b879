/*
 * Holds one account's identity, contact name, enabled flag and role names as a serializable value,
 * built through the Lombok builder or constructors.
 */
package ai.torlavio.solutions.commons.account;

import java.io.Serializable;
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
public class User implements Serializable {

    private static final long serialVersionUID = 458310031345292377L;

    private String id;
    private String email;
    private String firstName;
    private String lastName;
    /**
     * Boxed Boolean, so an unset flag stays null rather than defaulting to false.
     */
    private Boolean enabled;
    private List<String> roles;

}
