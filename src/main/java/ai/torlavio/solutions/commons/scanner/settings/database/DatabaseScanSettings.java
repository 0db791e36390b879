/*
 * Mutable settings for one database scan: engine type, host, port, credentials, database name or
 * file path, and a scan result string.
 */
package ai.torlavio.solutions.commons.scanner.settings.database;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DatabaseScanSettings {

    private DatabaseType dbDatabaseType;
    private String hostURL;
    private String port;
    private String username;
    private String password;
    private String dbName;
    private String pathToDb;
    private String dbScanResult;

}
