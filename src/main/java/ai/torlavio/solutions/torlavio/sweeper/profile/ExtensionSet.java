package ai.torlavio.solutions.torlavio.sweeper.profile;

import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A set of file extensions, without the dot.
 */
public record ExtensionSet(Set<String> extensions) {

  public static final ExtensionSet EMPTY = new ExtensionSet(Set.of());

  public ExtensionSet(Set<String> extensions) {
    // Copying makes the set unmodifiable and cut off from the caller's set, and Set.copyOf also
    // rejects null elements.
    this.extensions = extensions == null ? Set.of() : Set.copyOf(extensions);
  }

  /**
   * The extensions of every granted entitlement. An entitlement without an extension adds nothing
   * here.
   */
  public static ExtensionSet fromEntitlements(Entitlements entitlements) {
    // Each entitlement adds at most one extension, and repeats collapse in the set.
    Set<String> found = Arrays.stream(Entitlement.values())
        .filter(entitlements::has)
        .map(Entitlement::extension)
        .flatMap(Optional::stream)
        .collect(Collectors.toUnmodifiableSet());
    return new ExtensionSet(found);
  }

  /** Whether {@code file} ends with one of the extensions (case-insensitive). */
  public boolean matches(File file) {
    if (file == null) {
      return false;
    }
    // Lower-casing uses the default locale here, unlike DocumentTypes, and the extensions are
    // compared as stored.
    String name = file.getName().toLowerCase();
    // The leading dot means "pdf" matches "a.pdf" but not "apdf".
    return extensions.stream().anyMatch(ext -> name.endsWith("." + ext));
  }

  /** Glob patterns for a file chooser, one per extension. */
  public String[] toGlobs() {
    // Sorting gives a stable order, for example {pdf, csv} becomes ["*.csv", "*.pdf"].
    return extensions.stream().sorted().map(ext -> "*." + ext).toArray(String[]::new);
  }

  /**
   * The subset of these extensions whose document type is not text-based
   * ({@link DocumentTypes#isBinary}).
   */
  public ExtensionSet textOnly() {
    // The filter keeps the extensions that isBinary accepts, as the doc comment says.
    Set<String> kept = extensions.stream()
        .filter(ext -> DocumentTypes.isBinary(DocumentTypes.typeOfExtension(ext)))
        .collect(Collectors.toUnmodifiableSet());
    return new ExtensionSet(kept);
  }
}
