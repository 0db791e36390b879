/*
 * Describes a database to scan. The connection details (type, host, port, credentials, database
 * name, path) are fields with Lombok getters and setters, while the inherited Resource carries the
 * name, the DATABASE type, and machine, OS and host details.
 */
package ai.torlavio.solutions.commons.scanner.resource.type.db;

import ai.torlavio.solutions.commons.scanner.resource.Resource;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.resource.details.HostInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.MachineInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.OsInformation;
import ai.torlavio.solutions.commons.scanner.settings.database.DatabaseType;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DbResource extends Resource {

    private static final long serialVersionUID = 7656124379798763434L;

    private DatabaseType databaseType;
    private String dbHost;
    /**
     * The port is kept as text, such as "5432", and is not parsed here.
     */
    private String port;
    private String username;
    private String password;
    private String databaseName;
    private String path;

    /**
     * Lombok generates DbResource.builder() over these eleven parameters. Unset ones arrive as
     * null and are stored as they are, with no checks.
     */
    @Builder
    public DbResource(String name, DatabaseType databaseType, String dbHost, String port, String username, String password, String databaseName,
                      String path, MachineInformation machine, OsInformation os, HostInformation host) {
        super(name, ResourceType.DATABASE);

        super.setMachine(machine);
        super.setOs(os);
        super.setHost(host);

        this.databaseType = databaseType;
        this.dbHost = dbHost;
        this.port = port;
        this.username = username;
        this.password = password;
        this.databaseName = databaseName;
        this.path = path;
    }

}
