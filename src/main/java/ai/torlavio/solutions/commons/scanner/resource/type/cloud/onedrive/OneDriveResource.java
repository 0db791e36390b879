/*
 * OneDrive resource that fixes the type to ONE_DRIVE and adds a main folder id. Callers build it
 * through the builder generated from the constructor.
 */
package ai.torlavio.solutions.commons.scanner.resource.type.cloud.onedrive;

import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.resource.details.HostInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.MachineInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.OsInformation;
import ai.torlavio.solutions.commons.scanner.resource.type.cloud.CloudResource;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

public class OneDriveResource extends CloudResource {

    private static final long serialVersionUID = 6458763851041081221L;

    @Getter
    @Setter
    private String mainFolderId;

    /**
     * Lombok builds the builder from this constructor's eight parameters, so any parameter the
     * builder leaves unset arrives as null.
     */
    @Builder
    public OneDriveResource(final String username,
                            final String password,
                            final String clientId,
                            final String tenantId,
                            final String mainFolderId,
                            final MachineInformation machine,
                            final OsInformation os,
                            final HostInformation host) {

        super(ResourceType.ONE_DRIVE, username, password, clientId, tenantId);
        // Machine, OS and host details are set through inherited setters only after the superclass
        // constructor has run, because Java requires the super call to come first.
        super.setMachine(machine);
        super.setOs(os);
        super.setHost(host);
        this.mainFolderId = mainFolderId;
    }

}
