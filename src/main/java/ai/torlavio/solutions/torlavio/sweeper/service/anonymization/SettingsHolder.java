package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.service.setting.EditorSettingsHolder;
import ai.fenvavio.documents.save.MetadataChoice;

import java.util.function.Supplier;

/**
 * The single live holder of the editor's masking settings: created from the
 * startup settings, replaced by {@link #update}, and read through
 * {@link #supplier()} by consumers that want the current value.
 */
public final class SettingsHolder {

    /**
     * Volatile so a replacement by update is seen by suppliers read on other threads.
     */
    private volatile MaskingSettings current;

    private SettingsHolder(MaskingSettings initial) {
        this.current = initial;
    }

    /** The holder at the startup settings. */
    public static SettingsHolder create(ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings startupSettings) {
        return new SettingsHolder(MaskingSettings.fromSettings(startupSettings));
    }

    /** Replaces the settings with those of {@code entity}. */
    public void update(ProjectEntity entity) {
        this.current = MaskingSettings.fromProject(entity);
    }

    /** A supplier that always reads the current value. */
    public java.util.function.Supplier<MaskingSettings> supplier() {
        // Reads the field on each call rather than capturing the value, so later updates show
        // through.
        return () -> current;
    }

    /** The current metadata choice. */
    public MetadataChoice metadataChoice() {
        return current.metadataChoice();
    }

    /**
     * A {@link MaskSettingsSource} over {@code settings}, the live masking
     * settings and {@code editionSupplier}.
     */
    public MaskSettingsSource bind(EditorSettingsHolder settings,
                                   java.util.function.Supplier<Edition> editionSupplier) {
        // Passes a reader of the field, not the current value, so the source sees updates made
        // after binding.
        return new MaskSettingsSource(settings, () -> current, editionSupplier);
    }

}
