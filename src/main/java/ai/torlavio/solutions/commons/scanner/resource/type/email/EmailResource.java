/*
 * Describes a mailbox reached over IMAP. The server, port and login are fields with Lombok
 * accessors, and the PostEnum value sits beside them. The inherited Resource takes the EMAIL type
 * and the machine, OS and host details.
 */
package ai.torlavio.solutions.commons.scanner.resource.type.email;

import ai.torlavio.solutions.commons.scanner.profiles.type.email.PostEnum;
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
public class EmailResource extends Resource {

    private static final long serialVersionUID = 8768763458041098721L;

    private String username;
    private String password;
    private String imapServer;
    /**
     * The port is held as text, such as "993", and is not parsed.
     */
    private String imapPort;
    
    private PostEnum post;

    @Builder
    public EmailResource(String username, String password, String imapServer, String imapPort, PostEnum post,
                         MachineInformation machine, OsInformation os, HostInformation host) {
        // The username doubles as the Resource name, so a builder call without a username passes
        // null as the name.
        super(username, ResourceType.EMAIL);

        super.setMachine(machine);
        super.setOs(os);
        super.setHost(host);

        this.username = username;
        this.password = password;
        this.imapServer = imapServer;
        this.imapPort = imapPort;
        
        this.post = post;
    }

}
