/*
 * Enumerates the database engines a scan can target, each carrying a lowercase identifier returned
 * by the generated getType().
 */
package ai.torlavio.solutions.commons.scanner.settings.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum DatabaseType {
    MYSQL("mysql"),
    DERBY("derby"),
    AZURE("azure"),
    MSACCESS("msaccess"),
    MSSQL("mssql"),
    ORACLE("oracle"),
    POSTGRE("postgre"),
    SQLITE("sqlite");

    private final String type;

}
