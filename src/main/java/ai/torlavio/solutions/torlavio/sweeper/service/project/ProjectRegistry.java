package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ExtendedDetection;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.MaskCharacters;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectConfig;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.StoredMetadataChoice;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads and writes the projects registry and each project's configuration.
 *
 * <p>Every write goes to a temporary sibling file first and then replaces the real one.
 *
 * <p>Every saved configuration is sealed; loading a project compares the file with its seal and
 * notes an edit made outside the application. Such a finding is only logged and remembered, it never
 * stops the load.
 */
@Slf4j
public class ProjectRegistry {

  /**
   * The element type Jackson needs to read the registry as a list of entries; a bare List class
   * would yield maps.
   */
  private static final TypeReference<List<ProjectRegistryEntry>> registryType =
      new TypeReference<>() {};

  /** The file each project keeps in its application data folder. */
  private static final String CONFIG_FILE_NAME = "project.json";

  private final Path registryPath;
  private final FileStore vault;
  private final ObjectMapper mapper;
  private final FileSeal seal;

  /** Projects whose configuration file does not match its seal. */
  private final Set<String> changedOutside = ConcurrentHashMap.newKeySet();

  /**
   * Unknown data types last reported per project, so the same finding is logged once instead of on
   * every load.
   */
  private final FoundFilesIndex extendedWarnings = new FoundFilesIndex();

  /** Masking characters last reported per project as not readable. */
  private final FoundFilesIndex maskWarnings = new FoundFilesIndex();

  /** Metadata choices last reported per project as not readable. */
  private final FoundFilesIndex metadataWarnings = new FoundFilesIndex();

  public ProjectRegistry(Path appDataRoot, FileStore vault, ObjectMapper mapper, FileSeal seal) {
    // The registry sits directly in the application data root; each project's configuration sits
    // in its own application data folder.
    this.registryPath = Objects.requireNonNull(appDataRoot, "appDataRoot").resolve("projects.json");
    this.vault = Objects.requireNonNull(vault, "vault");
    this.mapper = Objects.requireNonNull(mapper, "mapper");
    this.seal = Objects.requireNonNull(seal, "seal");
  }

  /** Whether {@code projectId}'s configuration file was edited outside this application. */
  public boolean isChangedOutside(String projectId) {
    return changedOutside.contains(projectId);
  }

  public List<ProjectEntity> loadProjects() {
    byte[] bytes;
    try {
      bytes = vault.read(registryPath);
    } catch (NoSuchFileException e) {
      return List.of();
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to read project registry " + registryPath, e);
    }
    List<ProjectRegistryEntry> entries;
    try {
      entries = mapper.readValue(bytes, registryType);
    } catch (IOException e) {
      throw new ProjectRegistryException("Corrupt project registry " + registryPath, e);
    }
    try {
      // Each entry also reads its project's configuration, so loading the registry reconciles
      // every seal and may log findings.
      List<ProjectEntity> projects = entries.stream().map(this::toEntity).toList();

      // Projects no longer in the registry are forgotten, so a re-added one starts clean.
      Set<String> ids = projects.stream().map(ProjectEntity::id).collect(Collectors.toSet());
      // Keyed by project id, so an id that disappears and returns later is checked afresh rather
      // than staying flagged.
      changedOutside.retainAll(ids);
      extendedWarnings.retainKnown(ids);
      maskWarnings.retainKnown(ids);
      metadataWarnings.retainKnown(ids);
      return projects;
    } catch (DateTimeException | IllegalArgumentException e) {
      // The registry parses but holds a value that does not convert, such as an instant or a path
      // that is not one.
      throw new ProjectRegistryException("Corrupt project registry " + registryPath, e);
    }
  }

  /** Refuses a name that is already used by another project, ignoring case. */
  public void checkNameUnique(List<ProjectEntity> projects, String name, String excludeId) {
    // The project being renamed is excluded by id, so keeping its own name or changing only its
    // case passes.
    boolean taken =
        projects.stream()
            .anyMatch(p -> !p.id().equals(excludeId) && p.name().equalsIgnoreCase(name));
    if (taken) {
      throw new IllegalArgumentException(
          "Projekt o nazwie „" + name + "” już istnieje.");
    }
  }

  /**
   * Renames a project. The name is stored in the registry, not in the configuration, so no seal is
   * touched. The name is checked against the other projects' names on the list as it is on disk now.
   */
  public void renameProject(String projectId, String newName) {
    if (newName == null || newName.isBlank()) {
      throw new IllegalArgumentException("Podaj nazwę projektu.");
    }
    // Set inside the update so the log line can name the name the project had on disk when the
    // lock was held.
    AtomicReference<String> oldName = new AtomicReference<>();
    updateProjects(
        projects -> {
          // Checked against the list read under the lock, not a caller's copy, so two renames
          // cannot both take one name.
          checkNameUnique(projects, newName, projectId);
          oldName.set(
              projects.stream()
                  .filter(p -> p.id().equals(projectId))
                  .findFirst()
                  // The list is read from disk, so the project may have been removed meanwhile.
                  .orElseThrow(
                      () -> new IllegalArgumentException("Tego projektu już nie ma — został usunięty w międzyczasie."))
                  .name());
          // Always a new list, so the registry is rewritten even when the name is unchanged.
          return projects.stream()
              .map(
                  p ->
                      p.id().equals(projectId)
                          ? new ProjectEntity(
                              p.id(), newName, p.documentsPath(), p.appDataPath(), p.config(),
                              p.createdAt())
                          : p)
              .toList();
        });
    log.info("Renamed project '{}' ({}) to '{}'.", oldName.get(), projectId, newName);
  }

  /**
   * Read-modify-write of the registry as one step: the update runs while the lock is held, so a
   * concurrent save cannot slip in between the load and the save and silently undo it. The update
   * receives the current list and returns the list to save; returning the argument unchanged skips
   * the file rewrite.
   */
  public synchronized void updateProjects(UnaryOperator<List<ProjectEntity>> update) {
    List<ProjectEntity> current = loadProjects();
    List<ProjectEntity> updated = update.apply(current);
    // Identity, not equality: an update that returns an equal but new list still rewrites the
    // file.
    if (updated != current) {
      saveProjects(updated);
    }
  }

  public synchronized void saveProjects(List<ProjectEntity> projects) {
    // Copied first so a caller changing its list during serialisation does not change what is
    // written.
    List<ProjectRegistryEntry> entries =
        List.copyOf(projects).stream().map(ProjectRegistry::toRegistryEntry).toList();
    try {
      writeAtomically(registryPath, mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(entries));
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to write project registry " + registryPath, e);
    }
  }

  /**
   * Saves a configuration, then seals the file it just wrote and clears the project's outside-edit
   * flag.
   */
  public void saveConfig(ProjectEntity project, ProjectConfig config) {
    Path file = configPath(project.appDataPath());
    try {
      // The old seal goes first, so a failed write leaves the file unsealed rather than mislabelled.
      seal.unseal(file);
      // If this write fails, the file is left without a seal and the next load reads it as
      // unsealed, not as edited outside.
      writeAtomically(file, mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(config));
      seal.seal(file);
      // Cleared only after the seal step; a seal that could not be written is logged inside
      // FileSeal and still clears the flag here.
      changedOutside.remove(project.id());
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to write project config " + file, e);
    }
  }

  /** Writes through the vault: to a temporary sibling, then moved over the target. */
  private void writeAtomically(Path target, byte[] content) throws IOException {
    // A fixed sibling name; two writers to one target would share it, which the synchronized
    // registry methods prevent for the registry file.
    Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
    vault.write(tmp, content);
    SafeFiles.moveReplacing(tmp, target);
  }

  static Path configPath(Path appDataPath) {
    return appDataPath.resolve(CONFIG_FILE_NAME);
  }

  private ProjectEntity toEntity(ProjectRegistryEntry entry) {
    // Path.of throws InvalidPathException, an IllegalArgumentException, which loadProjects reports
    // as a corrupt registry.
    Path appDataPath = Path.of(entry.appDataPath());
    return new ProjectEntity(
        entry.id(),
        entry.name(),
        Path.of(entry.documentsPath()),
        appDataPath,
        readConfig(entry.id(), appDataPath),
        Instant.parse(entry.createdAt()));
  }

  /**
   * Reads a project's configuration. A missing, empty or unparsable file reads as the defaults, so
   * the project still loads.
   */
  private ProjectConfig readConfig(String projectId, Path appDataPath) {
    Path file = configPath(appDataPath);
    byte[] bytes;
    try {
      bytes = vault.read(file);
    } catch (NoSuchFileException e) {
      // No seal check here: a project without a configuration file keeps whatever outside-edit
      // flag it had.
      return ProjectConfig.fallback();
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to read project config " + file, e);
    }
    // An empty file reads as the defaults without its seal being compared.
    if (bytes.length == 0) {
      return ProjectConfig.fallback();
    }
    ProjectConfig config;
    try {
      config = mapper.readValue(bytes, ProjectConfig.class);
    } catch (IOException e) {
      // An unreadable configuration falls back to the defaults instead of taking the project away.
      reconcileSeal(projectId, file, null);
      // A schema that cannot be read at all counts as 0, so this warning is then logged as well.
      if (schemaVersionOf(bytes) <= 15) {
        log.warn(
            "Corrupt project config {} — using defaults, with the types after commons 3.12.0 off.",
            file);
      }
      return ProjectConfig.fallback();
    }
    reconcileSeal(projectId, file, config);
    // Run only after a successful parse; findings about unread parts never change the returned
    // configuration.
    checkUnreadSections(projectId, bytes);
    return config;
  }

  /** The schema a configuration names, whatever else in it did not read. */
  private int schemaVersionOf(byte[] bytes) {
    try {
      // path() yields a missing node rather than null, and asInt(0) gives 0 for a missing or
      // non-numeric value.
      return mapper.readTree(bytes).path("schemaVersion").asInt(0);
    } catch (IOException e) {
      return 0;
    }
  }

  /** Names the parts of a parsed configuration that this version read past. */
  private void checkUnreadSections(String projectId, byte[] bytes) {
    JsonNode root;
    try {
      root = mapper.readTree(bytes);
    } catch (IOException e) {
      // The bytes already parsed once; naming unread parts is not worth failing the load for.
      log.warn(
          "Could not reread the configuration of project {} to name what this version leaves unread.",
          projectId,
          e);
      return;
    }
    // get() may return null here; checkExtendedDetection treats null and JSON null as no unknown
    // types.
    checkExtendedDetection(projectId, root.get("extendedDetection"));
    checkMaskCharacters(projectId, root.get("maskCharacters"));
    // path() never returns null, so StoredMetadataChoice always receives a node, possibly a
    // missing one.
    checkMetadataChoice(projectId, root.path("metadataChoice"));
  }

  /** Names the data types in the extended detection section that this build skips. */
  private void checkExtendedDetection(String projectId, JsonNode extendedNode) {
    Set<String> unknown;
    try {
      unknown =
          (extendedNode == null || extendedNode.isNull())
              ? Set.of()
              : mapper.treeToValue(extendedNode, ExtendedDetection.class).unknownNames();
    } catch (IOException e) {
      log.warn(
          "Could not reread {} of project {} to name the data types it skips.",
          "extendedDetection",
          projectId,
          e);
      return;
    }
    // Logs only when the set differs from the one last reported for this project, so a steady
    // finding is logged once.
    if (extendedWarnings.replaceFound(projectId, unknown)) {
      log.warn(
          "The configuration of project {} names data type(s) {} this version does not know; they are skipped.",
          projectId,
          unknown);
    }
  }

  /** Names the formats whose stored masking character could not be read. */
  private void checkMaskCharacters(String projectId, JsonNode maskCharactersNode) {
    Set<String> replaced = MaskCharacters.unreadFormats(maskCharactersNode);
    if (maskWarnings.replaceFound(projectId, replaced)) {
      log.warn(
          "The masking character of format(s) {} in project {} is not one character; they mask with {}.",
          replaced,
          projectId,
          '\u2588');
    }
  }

  /** Reports a stored metadata choice this build does not read. */
  private void checkMetadataChoice(String projectId, JsonNode node) {
    boolean unreadable = new StoredMetadataChoice(node).isUnreadable();
    // A one-element marker set, so the once-per-change logic of FoundFilesIndex can be reused for
    // a yes/no finding.
    Set<String> notAccountedFor = unreadable ? Set.of("metadataChoice") : Set.of();
    if (metadataWarnings.replaceFound(projectId, notAccountedFor)) {
      log.warn(
          "The metadata option stored in project {} is not one this version reads; its files save under {}.",
          projectId,
          StoredMetadataChoice.WHEN_UNREADABLE);
    }
  }

  /** Compares the file with its seal and remembers whether it was changed outside. */
  private void reconcileSeal(String projectId, Path file, ProjectConfig config) {
    // Both SEALED and UNSEALED clear the flag; only a seal that exists and disagrees sets it.
    if (seal.state(file) != FileSeal.State.CHANGED_OUTSIDE) {
      changedOutside.remove(projectId);
      return;
    }
    // A mismatching file that names a schema older than 10 is logged but not flagged as an
    // outside edit.
    boolean sawOlderFormat = config != null && config.schemaVersion() < 10;
    if (sawOlderFormat) {
      changedOutside.remove(projectId);
      log.warn(
          "The configuration of project {} does not match its seal, and says it was written at schema {} — "
              + "too old to be sealed by this build, so the screens stay quiet about it.",
          projectId,
          config.schemaVersion());
      return;
    }
    // add() returns false when already flagged, so repeated loads of the same edited file log only
    // once.
    if (changedOutside.add(projectId)) {
      log.warn(
          "The configuration of project {} does not match its seal — it was edited outside the application.",
          projectId);
    }
  }

  private static ProjectRegistryEntry toRegistryEntry(ProjectEntity project) {
    return new ProjectRegistryEntry(
        project.id(),
        project.name(),
        project.documentsPath().toString(),
        project.appDataPath().toString(),
        project.createdAt().toString());
  }
}
