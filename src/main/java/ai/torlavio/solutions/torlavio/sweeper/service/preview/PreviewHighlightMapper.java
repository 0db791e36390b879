package ai.torlavio.solutions.torlavio.sweeper.service.preview;

import ai.torlavio.solutions.masker.CellSpan;
import ai.torlavio.solutions.masker.MaskPreview;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Turns the engine's {@link MaskPreview} into {@link PreviewHighlight}s in the viewer's numbering, colouring
 * each span with the state its {@code listIndex} has in the document's current list.
 *
 * <p>Per-extension mapping of where the span points:
 *
 * <ul>
 *   <li>{@code xlsx}: sheet, row and column are used as they are.</li>
 *   <li>{@code csv}: sheet 0, row = row - 1 and column = column - 1.</li>
 *   <li>anything else: sheet 0, row = row - 1 and column -1.</li>
 * </ul>
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class PreviewHighlightMapper {

  /** Set the first time out-of-range spans are reported, so the warning shows once per run. */
  private static final AtomicBoolean warned = new AtomicBoolean();

  /**
   * One mapping per file extension; each turns an engine span into the viewer's position and keeps
   * the span's start and end offsets as they are.
   */
  private enum SpanMapping {

    /** {@link MaskPreview} carries the sheet, row and column already. */
    XLSX {
      @Override
      PreviewHighlight toHighlight(final CellSpan span, final BoxState state) {
        return new PreviewHighlight(span.sheetIndex(), span.row(), span.column(),
                span.startOffset(), span.endOffset(), state);
      }
    },

    /** The engine's 1-based row/column become the viewer's 0-based row/column. */
    CSV {
      @Override
      PreviewHighlight toHighlight(final CellSpan span, final BoxState state) {
        // A span at engine row 1, column 1 lands on viewer row 0, column 0; a row or column of 0
        // would give -1.
        return new PreviewHighlight(0, span.row() - 1, span.column() - 1,
                span.startOffset(), span.endOffset(), state);
      }
    },

    /** The line is the span's own, the column is unknown. */
    TEXT {
      @Override
      PreviewHighlight toHighlight(final CellSpan span, final BoxState state) {
        // -1 stands for "no column" here; the row still shifts from 1-based to 0-based.
        return new PreviewHighlight(0, span.row() - 1, -1,
                span.startOffset(), span.endOffset(), state);
      }
    };

    abstract PreviewHighlight toHighlight(CellSpan span, BoxState state);

    static SpanMapping forExtension(final String ext) {
      // A null extension falls to TEXT, and the match ignores case, so "XLSX" and "Csv" map like
      // their lower-case forms.
      return switch (ext == null ? "" : ext.toLowerCase()) {
        case "xlsx" -> XLSX;
        case "csv" -> CSV;
        default -> TEXT;
      };
    }
  }

  /**
   * Maps an engine preview to the viewer's numbering, reading each span's state from {@code masks}, the
   * document's list indexed by the span's {@code listIndex}.
   *
   * <p>A span whose {@code listIndex} falls outside {@code masks} is shown as
   * {@link BoxState#INDETERMINATE}; this is reported once per run.
   */
  public static List<PreviewHighlight> toHighlights(final MaskPreview preview, final List<BoxState> masks,
                                                    final String extension) {
    final SpanMapping mapping = SpanMapping.forExtension(extension);
    int stale = 0;
    // Sized to the span count: every span yields exactly one highlight, known or not.
    final List<PreviewHighlight> out = new ArrayList<>(preview.spans().size());
    for (final CellSpan span : preview.spans()) {
      // Negative indexes count as unknown too, so masks.get is never called with a position
      // outside the list.
      final boolean known = span.listIndex() >= 0 && span.listIndex() < masks.size();
      if (!known) {
        stale++;
      }
      out.add(mapping.toHighlight(span,
              known ? masks.get(span.listIndex()) : BoxState.INDETERMINATE));
    }
    // compareAndSet lets only one caller log, even when several threads map previews at once;
    // later stale spans in the same run are counted but not reported.
    if (stale > 0 && warned.compareAndSet(false, true)) {
      log.warn("{} of {} preview span(s) name a position this document does not have; they show as"
              + " undecided. Reported once for this run.", stale, preview.spans().size());
    }
    return out;
  }
}
