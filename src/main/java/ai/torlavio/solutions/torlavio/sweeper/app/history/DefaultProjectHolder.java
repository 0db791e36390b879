package ai.torlavio.solutions.torlavio.sweeper.app.history;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectConfig;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;

import java.util.Objects;
import java.util.function.BiConsumer;

/**
 * Mutable cell over the current default-project snapshot whose history caps can be changed while
 * the editor runs. Saving goes through {@code saveConfig}.
 */
public final class DefaultProjectHolder {

    private final BiConsumer<ProjectEntity, ProjectConfig> saveConfig;

    /**
     * Volatile so current() on any thread sees the snapshot saveCaps swapped in last, without
     * taking the lock.
     */
    private volatile ProjectEntity current;

    public DefaultProjectHolder(ProjectEntity project, BiConsumer<ProjectEntity, ProjectConfig> saveConfig) {
        this.current = Objects.requireNonNull(project, "project");
        this.saveConfig = Objects.requireNonNull(saveConfig, "saveConfig");
    }

    public ProjectEntity current() {
        return current;
    }

    /**
     * Persists new history caps and swaps the updated project into the cell. The rest of the
     * project is copied unchanged.
     */
    public synchronized void saveCaps(int maxEntries, long maxBytes) {
        // Read once so the saved config and the rebuilt entity come from the same snapshot;
        // synchronized keeps two saves from building on the same old one.
        ProjectEntity project = current;
        ProjectConfig config = project.config().withHistoryCaps(maxEntries, maxBytes);
        // Persisting comes before the swap: if saveConfig throws, the cell keeps the old project
        // and current() never shows caps that were not saved.
        saveConfig.accept(project, config);
        current = new ProjectEntity(
                project.id(),
                project.name(),
                project.documentsPath(),
                project.appDataPath(),
                config,
                project.createdAt());
    }
}
