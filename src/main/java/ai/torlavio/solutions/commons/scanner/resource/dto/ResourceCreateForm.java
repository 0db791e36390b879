/*
 * Mutable form carrying a resource's name, type, and machine, OS and host details.
 * ResourceConverter fills it through the Lombok builder and passes in the resource's own details
 * objects.
 */
package ai.torlavio.solutions.commons.scanner.resource.dto;

import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.resource.details.HostInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.MachineInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.OsInformation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@Builder
public class ResourceCreateForm {

    private String name;

    private ResourceType type;

    private MachineInformation machine;

    private OsInformation os;

    private HostInformation host;

}
