/*
 * The protection modes a project can use; anonymization is the only one.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.project;

public enum ProtectionMode {
    ANONYMIZATION
}
