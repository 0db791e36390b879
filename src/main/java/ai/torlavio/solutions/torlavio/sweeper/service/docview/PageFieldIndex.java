/*
 * Builds, per document, a map from field position to the ranges of the page fields that should be
 * kept, so callers can look up which offsets of a block are held by fields. The constructor reads
 * the document options once to decide whether statistic fields count, then files each kept field's
 * range under its position; after that the map is only read.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.torlavio.solutions.torlavio.sweeper.entity.ModelSource;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.PageField;
import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ranges of the document's page fields, by block index.
 */
public final class PageFieldIndex {
    /**
     * The ellipsis character.
     */
    public static final String ELLIPSIS = "…";

    private final Map<Integer, List<Range>> rangesByPage = new HashMap<>();

    private PageFieldIndex(final DocumentModel doc) {
        // Whether statistic kinds are kept is decided once for the whole document, not per field.
        final boolean shouldAccept = ModelSource.acceptsChanges(doc.getOptions());
        for (final PageField f : doc.getPageFields()) {
            if (includeKind(f.kind(), shouldAccept)) {
                rangesByPage.computeIfAbsent(f.position(), k -> new ArrayList<>()).add(f.range());
            }
        }
    }

    public static PageFieldIndex of(final DocumentModel doc) {
        return new PageFieldIndex(doc);
    }

    /**
     * Page number and page count fields are always included; statistic fields only when the sources accept changes.
     */
    private static boolean includeKind(final PageField.Kind kind, final boolean shouldAccept) {
        return switch (kind) {
            case PAGE_NUMBER, PAGE_COUNT, SECTION_PAGE_COUNT -> true;
            case WORD_COUNT, CHARACTER_COUNT, EDITING_TIME, REVISION_NUMBER, FILE_SIZE, OTHER_STATISTIC ->
                shouldAccept;
            // Any kind not named above is dropped.
            default -> false;
        };
    }

    public boolean isEmpty() {
        return rangesByPage.isEmpty();
    }

    public List<Range> rangesOn(final int page) {
        // A position with no kept field gives an empty immutable list rather than null, so callers
        // can iterate without a check.
        return rangesByPage.getOrDefault(page, List.of());
    }
}
