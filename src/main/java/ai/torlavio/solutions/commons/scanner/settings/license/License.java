/*
 * Serializable license record that links a Product to an organization handle and a user id, with
 * the nbf and exp timestamps and an archived flag; Lombok generates its getters, setters and both
 * constructors.
 */
package ai.torlavio.solutions.commons.scanner.settings.license;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class License implements Serializable {
    private static final long serialVersionUID = 1245600143316442245L;
    private UUID id;
    private Product product;
    private String organizationHandle;
    private String userId;
    private ZonedDateTime nbf;
    private ZonedDateTime exp;
    private boolean archived;
}
