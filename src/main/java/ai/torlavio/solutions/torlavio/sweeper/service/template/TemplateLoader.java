package ai.torlavio.solutions.torlavio.sweeper.service.template;

import com.torlavio.filescanner.ocr.ModelLoadResult;
import com.torlavio.filescanner.ocr.TemplateDefinition;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Loads the document template models from the templates directory once, through the engine, and keeps the templates that loaded and the
 * file names of those refused. The directory is not read again until the next start.
 */
@Slf4j
public final class TemplateLoader {

    /**
     * The template names the engine reported as loaded.
     */
    private final List<String> templateNames;

    /**
     * The loaded templates, or {@code null} when the models could not be read or loaded.
     */
    private final LoadedTemplates loaded;

    /**
     * The names are copied so the loader's list never changes after startup; a null loaded marks a
     * start whose models could not be read or loaded.
     */
    private TemplateLoader(List<String> templateNames, LoadedTemplates loaded) {
        this.templateNames = List.copyOf(templateNames);
        this.loaded = loaded;
    }

    /**
     * The templates that loaded, sorted by display name, and the file names of the models refused, sorted.
     *
     * @param templates the loaded templates
     * @param refused the file names of the template models delivered but refused
     */
    public record LoadedTemplates(List<TemplateDefinition> templates, List<String> refused) {

        /**
         * Stands for a directory that exists or is absent but delivers no model, which differs
         * from the null kept when listing or loading fails.
         */
        static final LoadedTemplates EMPTY = new LoadedTemplates(List.of(), List.of());

        /**
         * @return the codes of the loaded templates
         */
        public Set<String> codes() {
            // Two templates sharing a code yield one entry, so the set can be smaller than the
            // list.
            return templates.stream().map(TemplateDefinition::code).collect(Collectors.toSet());
        }

    }

    /**
     * Reads the template models from {@code templatesDir} and hands them to {@code engine} as file paths. A model the engine refuses is
     * logged and left out; every model that loads is offered.
     * <p/>
     * A directory that does not exist offers no templates. A failure to list the directory or to load the models disables templates rather
     * than startup.
     *
     * @param templatesDir the templates directory
     * @param engine the loading of the paths it is handed
     * @return the loaded templates, or a loader without loaded templates when the models cannot be read
     */
    public static TemplateLoader load(Path templatesDir, Function<List<String>, ModelLoadResult> engine) {
        Objects.requireNonNull(templatesDir, "templatesDir");
        Objects.requireNonNull(engine, "engine");
        var models = listModels(templatesDir);
        // An empty Optional means listing failed, so the loader keeps no loaded templates and
        // waiting projects are told the models are unreadable.
        if (models.isEmpty()) {
            return new TemplateLoader(List.of(), null);
        }
        var found = models.get();
        // No model files is a readable state: the loader keeps EMPTY, so ticked templates count as
        // missing rather than unreadable.
        if (found.isEmpty()) {
            log.info("No template model delivered to {}; offering no templates.", templatesDir);
            return new TemplateLoader(List.of(), LoadedTemplates.EMPTY);
        }
        return loadModels(templatesDir, found, engine);
    }

    /**
     * @return the template names the engine reported as loaded; empty when no templates loaded
     */
    public List<String> getTemplateNames() {
        return templateNames;
    }

    /**
     * @return the loaded definitions, sorted by display name; empty while the install runs without templates this start
     */
    public List<TemplateDefinition> getTemplates() {
        return getLoaded().map(LoadedTemplates::templates).orElse(List.of());
    }

    /**
     * @return the loaded templates, refused models included, or empty when this start could not load them
     */
    public Optional<LoadedTemplates> getLoaded() {
        return Optional.ofNullable(loaded);
    }

    private static TemplateLoader loadModels(Path templatesDir, List<Path> models, Function<List<String>, ModelLoadResult> engine) {
        ModelLoadResult result;
        try {
            // The engine is handed the paths in file-name order, as listed.
            result = engine.apply(models.stream().map(Path::toString).toList());
        } catch (RuntimeException e) {
            log.warn("The engine could not load the {} template model(s) in {}; offering no templates until the next start.", models.size(),
                    templatesDir, e);
            return new TemplateLoader(List.of(), null);
        }
        for (var refusal : result.refused()) {
            log.warn("Template model {} was refused and is not in this install: {}", refusal.refusedPath(), refusal.reason());
        }
        // Case-insensitive, so "alpha" and "Beta" sort as alpha, Beta rather than Beta, alpha.
        var offered = result.templates().stream()
                .sorted(Comparator.comparing(TemplateDefinition::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        log.info("Loaded {} of {} template model(s) in {}.", offered.size(), models.size(), templatesDir);
        // Refusals are reported by file name only, so a refused model shows as "a.model" rather
        // than its full path.
        var refused = result.refused().stream().map(refusal -> fileNameOf(refusal.refusedPath())).sorted().toList();
        // The names come from the engine's own report, not from the sorted definitions, so their
        // order and count follow the engine.
        return new TemplateLoader(result.templateCodes(), new LoadedTemplates(offered, refused));
    }

    /**
     * Lists the non-hidden regular files in {@code templatesDir}, sorted by file name. A directory that does not exist lists none.
     *
     * @param templatesDir the templates directory
     * @return the model files, sorted by file name, or empty while the directory cannot be listed
     */
    private static Optional<List<Path>> listModels(Path templatesDir) {
        // A missing path, or a path naming a file, counts as an empty directory rather than a
        // failure.
        if (!Files.isDirectory(templatesDir)) {
            return Optional.of(List.of());
        }
        try {
            // The stream holds the directory open, so it is closed here once the list is built.
            try (var deliveredFiles = Files.list(templatesDir)) {
                return Optional.of(deliveredFiles.filter(Files::isRegularFile).filter(TemplateLoader::isModelFile)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString())).toList());
            }
        } catch (IOException | UncheckedIOException e) {
            log.warn("Could not list the template models in {}; offering no templates until the next start.", templatesDir, e);
            return Optional.empty();
        }
    }

    /**
     * @param modelPath a path the engine refused, as it was offered to it
     * @return the file name of the path, or the path as it stands when it names no file
     */
    private static String fileNameOf(String modelPath) {
        try {
            // A path such as the root names no file, so getFileName returns null and the path is
            // kept unchanged.
            return Optional.ofNullable(Path.of(modelPath).getFileName()).map(Path::toString).orElse(modelPath);
        } catch (InvalidPathException e) {
            return modelPath;
        }
    }

    /**
     * Whether a listed file is handed to the engine as a model: every file that is not hidden. A file whose hidden attribute cannot be read
     * counts as a model.
     *
     * @param path a regular file in the templates directory
     * @return {@code true} when the engine is to be offered the file
     */
    private static boolean isModelFile(Path path) {
        try {
            // The engine is never handed a file that reports itself as hidden.
            return !Files.isHidden(path);
        } catch (IOException e) {
            log.warn("Could not tell whether {} is hidden; handing it to the engine as a model.", path, e);
            return true;
        }
    }
}
