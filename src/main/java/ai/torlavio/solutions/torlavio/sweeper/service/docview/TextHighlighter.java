package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.look.Paragraphs;
import ai.fenvavio.documents.model.Range;

import java.util.Optional;

import lombok.experimental.UtilityClass;

/**
 * Builds a list number's text with each label span replaced by the slice of the preview's text it
 * maps to; spans without a mapping, or all of them when the preview is not placed, are left out.
 */
@UtilityClass
public class TextHighlighter {

  public static String highlight(Paragraphs.ListNumber ln, String kept,
      Optional<PreviewBlock> preview) {
    // labels is an Optional; with no label spans the text is returned unchanged.
    if (ln.levelText().isEmpty()) return ln.label(); // no label spans: the text as is
    var lt = ln.levelText().get();
    // a preview showing the kept text leaves the number unchanged
    if (preview.isPresent() && preview.get().text().equals(kept)) return ln.label();
    boolean relocated = preview.isPresent() && preview.get().placed();
    var out = new StringBuilder();
    // ti walks ln.label(); oi counts only label characters, the offsets the preview maps from.
    // Example: spans 0–2 and 5–6 give oi ranges 0–2 and 2–3.
    int ti = 0, oi = 0;
    for (var l : lt.inLabel()) {
      out.append(ln.label(), ti, l.start());
      int len = l.end() - l.start();
      // oi counts label characters only, the offset that the preview maps from
      if (relocated) {
        var block = preview.get();
        block.mapRange(new Range(oi, oi + len)).ifPresent(r -> out.append(
            block.text(), r.start(), r.end()));
      }
      oi += len;
      ti = l.end();
    }
    return out.append(ln.label(), ti, ln.label().length()).toString();
  }
}
