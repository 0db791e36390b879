/*
 * Base data for a scan profile: its name, target resource type, app-created flag and parent
 * resource, each with Lombok accessors; toString shows just the name.
 */
package ai.torlavio.solutions.commons.scanner.profiles;

import ai.torlavio.solutions.commons.scanner.resource.Resource;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Subclasses call this constructor with their own fixed resource type and false.
 */
@AllArgsConstructor
public class Profile implements Serializable {
    @Serial
    private static final long serialVersionUID = 6015600963299542392L;
    @Getter @Setter
    private String profileName;
    @Getter @Setter private ResourceType resourceType;
    @Getter @Setter private boolean isCreatedByApp;
    @Getter @Setter private Resource parent;

    @Override
    public String toString() {
        return profileName;
    }
}
