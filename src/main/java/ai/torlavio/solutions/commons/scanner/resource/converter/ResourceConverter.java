/*
 * Maps a Resource to a ResourceCreateForm by copying its already-prefixed unique name, its type,
 * and its machine, OS and host details. The id, connection flag and profile list are not carried
 * over.
 */
package ai.torlavio.solutions.commons.scanner.resource.converter;

import ai.torlavio.solutions.commons.scanner.resource.Resource;
import ai.torlavio.solutions.commons.scanner.resource.dto.ResourceCreateForm;

public class ResourceConverter {

    public ResourceCreateForm toCreateForm(Resource resource) {
        return ResourceCreateForm.builder()
                .name(resource.getUniqueName())
                .type(resource.getResourceType())
                .machine(resource.getMachine())
                .os(resource.getOs())
                .host(resource.getHost())
                .build();
    }
}
