/*
 * Represents a scanned source with its unique name, type, connection flag, machine, OS and host
 * details, and an ordered, mutable list of profiles that the add and remove methods edit in place.
 */
package ai.torlavio.solutions.commons.scanner.resource;

import ai.torlavio.solutions.commons.scanner.profiles.Profile;
import ai.torlavio.solutions.commons.scanner.resource.details.HostInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.MachineInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.OsInformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class Resource implements Serializable {

    private static final long serialVersionUID = 6015600963299542392L;

    private UUID id;

    private String uniqueName;

    private ResourceType resourceType;

    private boolean connection;

    private MachineInformation machine;
    private OsInformation os;
    private HostInformation host;

    private List<Profile> profileList;

    /**
     * Starts disconnected, with an empty list and a null id. ONE_DRIVE and OUTLOOK names gain a
     * type prefix, e.g. "inbox" as OUTLOOK becomes "OUTLOOK-inbox", while other types keep the
     * name. A null type throws at the equals call.
     */
    public Resource(String uniqueName, ResourceType resourceType) {
        this.uniqueName = uniqueName;
        this.resourceType = resourceType;
        this.connection = false;
        this.profileList = new ArrayList<>();
        if(resourceType.equals(ResourceType.ONE_DRIVE)) {
            this.uniqueName = "ONE_DRIVE-" + uniqueName;
        }
        if(resourceType.equals(ResourceType.OUTLOOK)) {
            this.uniqueName = "OUTLOOK-" + uniqueName;
        }
    }

    public void addProfile(Profile profile) {
        this.profileList.add(profile);
    }

    /**
     * Inserts at index 0, shifting existing profiles one place back.
     */
    public void addProfileFirst(Profile profile) {
        this.profileList.add(0, profile);
    }

    public void removeProfile(Profile profile) {
        this.profileList.remove(profile);
    }

}
