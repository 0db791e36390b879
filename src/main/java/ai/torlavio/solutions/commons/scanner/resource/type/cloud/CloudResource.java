/*
 * Base for cloud-backed resources that keeps login data next to the common Resource state.
 * Subclasses pass their own ResourceType and the credentials through the single constructor.
 */
package ai.torlavio.solutions.commons.scanner.resource.type.cloud;

import ai.torlavio.solutions.commons.scanner.resource.Resource;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;

import lombok.Getter;
import lombok.Setter;

public class CloudResource extends Resource {

    private static final long serialVersionUID = 7628226751057023221L;

    @Getter
    @Setter
    private String username;
    @Getter
    @Setter
    private String password;
    @Getter
    @Setter
    private String clientId;
    @Getter
    @Setter
    private String tenantId;

    public CloudResource(final ResourceType resourceType,
                         final String username,
                         final String password,
                         final String clientId,
                         final String tenantId) {
        // The username goes to the Resource constructor as its first argument, together with the
        // type, and is also kept in this class's own field.
        super(username, resourceType);
        this.username = username;
        this.password = password;
        this.clientId = clientId;
        this.tenantId = tenantId;
    }
}
