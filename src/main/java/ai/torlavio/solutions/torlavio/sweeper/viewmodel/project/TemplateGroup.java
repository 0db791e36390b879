package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;

import java.util.List;
import java.util.Objects;

/**
 * Pages of one file claimed by one template, with the label the template is shown under.
 */
record TemplateGroup(String templateName, List<Integer> pages) {

  /** Groups a trace's claimed pages by template. An absent trace yields no groups. */
  static List<TemplateGroup> groupByTemplate(TemplateTrace trace) {
    if (trace == null) {
      return List.of();
    }
    // Groups come out in the iteration order of the trace's claimedByTemplate map, and within a
    // group pages keep their claim order; callers take the first group as the primary label.
    return trace.claimedByTemplate().values().stream()
        .map(claims -> new TemplateGroup(
            templateLabel(claims),
            claims.stream().map(TemplateTrace.ClaimedPage::page).toList()))
        .toList();
  }

  /** The first template name found, else the first template code, else a dash. */
  private static String templateLabel(List<TemplateTrace.ClaimedPage> claims) {
    // Names win over codes across the whole group: a name on the third claim beats a code on the
    // first.
    return claims.stream()
        .map(TemplateTrace.ClaimedPage::templateName)
        .filter(Objects::nonNull)
        .findFirst()
        .or(() -> claims.stream()
            .map(TemplateTrace.ClaimedPage::templateCode)
            .filter(Objects::nonNull)
            .findFirst())
        .orElse("—");
  }
}
