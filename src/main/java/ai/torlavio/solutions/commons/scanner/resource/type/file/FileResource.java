/*
 * Describes a file-system resource rooted at pathToDisc. It is named after the machine's hard
 * drive serial number, and machine, OS and host details are attached through inherited setters.
 */
package ai.torlavio.solutions.commons.scanner.resource.type.file;

import ai.torlavio.solutions.commons.scanner.resource.Resource;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.resource.details.HostInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.MachineInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.OsInformation;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileResource extends Resource {

    private static final long serialVersionUID = 5438763458041098721L;

    private String pathToDisc;

    @Builder
    public FileResource(String pathToDisc, MachineInformation machine, OsInformation os, HostInformation host) {
        // machine must not be null, because the resource name is read from it while the super
        // call's arguments are evaluated; a null machine throws NullPointerException.
        super(machine.getHardDriveSerialNumber(), ResourceType.FILE_SYSTEM);

        super.setMachine(machine);
        super.setOs(os);
        super.setHost(host);

        this.pathToDisc = pathToDisc;
    }
}
