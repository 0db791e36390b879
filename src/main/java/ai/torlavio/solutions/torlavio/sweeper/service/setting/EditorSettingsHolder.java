/*
 * Holds one live ExportSettings and the last folder, filled from EditorSettingsService and written
 * back to it. A JVM shutdown hook saves the last folder of the holder most recently passed to
 * register. Without a call to register, the hook does nothing.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.setting;

import ai.torlavio.solutions.torlavio.sweeper.config.ExportSettings;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EditorSettingsHolder {

    /**
     * Set by register. A later call replaces the earlier holder.
     */
    private static final AtomicReference<EditorSettingsHolder> INSTANCE = new AtomicReference<>();

    static {
        // Runs when the class is initialised, so the hook is added once per JVM.
        Runtime.getRuntime()
                .addShutdownHook(new Thread(EditorSettingsHolder::persistOnShutdown, "editor-preferences-save"));
    }

    private final EditorSettingsService service;
    @Getter
    private final ExportSettings settings = new ExportSettings();

    @Setter
    @Getter
    private File lastFolder;

    public EditorSettingsHolder(EditorSettingsService service) {
        this.service = service;
    }

    /**
     * Copies each value into the existing instance, so references returned by getSettings stay
     * current.
     */
    public void load() {
        ExportSettings saved = service.load();
        lastFolder = saved.getOutputFile();
        settings.setPageCount(saved.getPageCount());
        settings.setPreserveStructure(saved.isPreserveStructure());
        settings.setDpi(saved.getDpi());
        settings.setJpegQuality(saved.getJpegQuality());
        settings.setPageSize(saved.getPageSize());
        settings.setPageOrientation(saved.getPageOrientation());
        settings.setFitToPage(saved.isFitToPage());
        settings.setOutputNaming(saved.getOutputNaming());
        settings.setOpenAfterExport(saved.isOpenAfterExport());
    }

    /**
     * The callback runs and gets openAfterExport whether or not the store took the settings.
     */
    public boolean save(Consumer<Boolean> onSaved) {
        boolean saved = service.save(settings);
        onSaved.accept(settings.isOpenAfterExport());
        return saved;
    }

    public void persist() {
        service.rememberDirectory(lastFolder);
    }

    public void register() {
        INSTANCE.set(this);
    }

    /**
     * The catch keeps a failing write from ending the hook thread unlogged.
     */
    static void persistOnShutdown() {
        EditorSettingsHolder holder = INSTANCE.get();
        if (holder == null) {
            return;
        }
        try {
            holder.persist();
        } catch (RuntimeException ex) {
            log.error("Could not persist the last folder on shutdown", ex);
        }
    }
}
