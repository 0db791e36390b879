package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;

import java.util.Optional;

/**
 * Whether document templates may be used on a project, and why not when they may not.
 * {@link #reason()} is empty exactly for {@link #AVAILABLE}.
 */
public enum TemplatesAvailability {

  AVAILABLE(null),
  NOT_LICENSED("Licencja nie obejmuje szablonów dokumentów."),
  NONE_INSTALLED("W tej instalacji nie ma szablonów dokumentów. Szablon wgrany do "
      + "config/templates pojawi się po ponownym uruchomieniu programu.");

  private final String reason;

  TemplatesAvailability(String reason) {
    this.reason = reason;
  }

  /** {@code installedTemplates} is the number of templates installed. */
  public static TemplatesAvailability of(Entitlements entitlements, int installedTemplates) {
    // A null entitlements counts as unlicensed, and the licence is checked before the count so an
    // unlicensed install never shows the install hint.
    if (entitlements == null || !entitlements.has(Entitlement.DOCUMENT_TEMPLATE_USE)) {
      return NOT_LICENSED;
    }
    // Only exactly zero means none installed; any other count, negative included, is treated as
    // available.
    return installedTemplates == 0 ? NONE_INSTALLED : AVAILABLE;
  }

  public Optional<String> reason() {
    return Optional.ofNullable(reason);
  }
}
