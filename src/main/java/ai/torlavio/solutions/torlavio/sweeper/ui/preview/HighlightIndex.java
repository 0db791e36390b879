package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import ai.torlavio.solutions.torlavio.sweeper.service.preview.PreviewHighlight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Looks highlights up by section, row and column without scanning the whole list each time.
 */
@Slf4j
final class HighlightIndex {

    // Where a highlight sits; col is -1 for a highlight on a whole text line.
    private record Place(int section, int row, int col) {
    }

    // Indices into highlights, grouped by place, so that a view looks up only the rows and cells it paints.
    private final Map<Place, List<Integer>> byPlace;
    private final List<PreviewHighlight> highlights;

    HighlightIndex(List<PreviewHighlight> highlights) {
        this(place(highlights), highlights);
    }

    // Reuses the grouping when the new list has the same size, taking it to restate the same highlights
    // in the same order with new states; otherwise the highlights are grouped afresh.
    HighlightIndex restated(List<PreviewHighlight> restated) {
        // Only the count is compared; a list of the same size that puts highlights in other places
        // keeps the old grouping.
        if (restated.size() == this.highlights.size()) {
            return new HighlightIndex(this.byPlace, restated);
        }
        log.warn("Repainting {} highlights over {} placed ones; placing them afresh.",
                restated.size(), this.highlights.size());
        return new HighlightIndex(restated);
    }

    List<PreviewHighlight> line(int section, int row) {
        return at(new Place(section, row, -1));
    }

    List<PreviewHighlight> cell(int section, int row, int col) {
        return at(new Place(section, row, col));
    }

    private List<PreviewHighlight> at(Place place) {
        List<Integer> idx = byPlace.get(place);
        if (idx == null) {
            return List.of();
        }

        List<PreviewHighlight> result = new ArrayList<>(idx.size());
        for (int i : idx) {
            result.add(highlights.get(i));
        }
        return result;
    }

    private static Map<Place, List<Integer>> place(List<PreviewHighlight> highlights) {
        Map<Place, List<Integer>> byPlace = new HashMap<>();
        for (int i = 0; i < highlights.size(); i++) {
            PreviewHighlight highlight = highlights.get(i);
            // Line highlights share the key col -1, so line and cell lookups never mix.
            int col = highlight.isLine() ? -1 : highlight.col();
            byPlace.computeIfAbsent(new Place(highlight.section(), highlight.row(), col),
                    p -> new ArrayList<>()).add(i);
        }
        return byPlace;
    }

    private HighlightIndex(Map<Place, List<Integer>> byPlace, List<PreviewHighlight> highlights) {
        this.byPlace = byPlace;
        this.highlights = highlights;
    }
}
