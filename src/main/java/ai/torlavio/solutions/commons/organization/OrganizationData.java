/*
 * Mutable, serializable holder for an organization's identifier, handle, name, tax number and
 * postal details, with Lombok generating getters, setters, a builder and both constructors.
 */
package ai.torlavio.solutions.commons.organization;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationData implements Serializable {
    /**
     * Explicit version id; changing it makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 3783600134219525472L;

    private UUID id;

    private String handle;

    private String name;

    private String taxId;

    private String address;

    private String city;

    private String postalCode;
}
