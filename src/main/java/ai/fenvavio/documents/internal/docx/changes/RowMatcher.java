package ai.fenvavio.documents.internal.docx.changes;

import org.w3c.dom.Element;

import java.util.List;

/**
 * Tells whether a row or table goes with an accepted row deletion: a row goes when its row
 * properties carry a deletion, a table when every one of its rows does.
 */
final class RowMatcher {

    private final WordTree part;

    RowMatcher(WordTree part) {
        this.part = part;
    }

    /** Whether every row of the candidate, or the candidate row itself, is a deleted row. */
    boolean matches(Element revision, Element candidate) {
        // A table's rows are its direct tr children only. Rows of nested tables do not count.
        List<Element> rows = WordTree.isNamed(candidate, "tr")
                ? List.of(candidate)
                : part.childElements(candidate).stream().filter(child -> WordTree.isNamed(child, "tr")).toList();
        // A table without rows is not taken for a deleted one.
        return !rows.isEmpty() && rows.stream().allMatch(this::isDeletedRow);
    }

    private boolean isDeletedRow(Element row) {
        // A row counts as deleted only when del sits directly in its trPr.
        return part.findChild(row, "trPr").flatMap(properties -> part.findChild(properties, "del")).isPresent();
    }
}
