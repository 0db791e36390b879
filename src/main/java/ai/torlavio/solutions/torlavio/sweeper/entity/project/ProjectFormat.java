package ai.torlavio.solutions.torlavio.sweeper.entity.project;

/**
 * The format version stamped on a project's files, and the field it is written under.
 */
public final class ProjectFormat {

    /**
     * Bump when the on-disk layout changes; it is independent of ProjectConfig's schema version.
     */
    public static final int CURRENT = 3;

    public static final String FIELD = "projectFormat";

    private ProjectFormat() {
    }
}
