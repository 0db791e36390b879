/*
 * Describes an Outlook cloud resource. The constructor tags it with ResourceType.OUTLOOK, hands
 * the four credential values to CloudResource, and then attaches machine, OS and host details
 * through the inherited setters.
 */
package ai.torlavio.solutions.commons.scanner.resource.type.cloud.outlook;

import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.resource.details.HostInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.MachineInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.OsInformation;
import ai.torlavio.solutions.commons.scanner.resource.type.cloud.CloudResource;

import lombok.Builder;

public class OutlookResource extends CloudResource {

    private static final long serialVersionUID = 3908776851077081221L;

    /**
     * Lombok generates OutlookResource.builder() from these parameters, and any value left unset
     * on the builder reaches this constructor as null.
     */
    @Builder
    public OutlookResource(String username, String password, String clientId, String tenantId, MachineInformation machine, OsInformation os, HostInformation host) {
        super(ResourceType.OUTLOOK, username, password, clientId, tenantId);
        super.setMachine(machine);
        super.setOs(os);
        super.setHost(host);
    }

}
