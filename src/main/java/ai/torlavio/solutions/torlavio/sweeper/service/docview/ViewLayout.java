package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.look.Pages;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * The document as the box table sees it: the {@link ViewRow}s of the document flow and the
 * index from a block to its row.
 */
public interface ViewLayout {

    /** The number of pages. */
    int pageCount();

    /** The row of a block. */
    ViewRow rowAt(int blockIndex);

    /** The row index of a block, when it has one. */
    OptionalInt indexOf(int blockIndex);

    /** The drawing order of the document flow together with its inverse. */
    BlockOrder blockOrder();

    /** Groups of the blocks drawn outside the flow. */
    List<OffPageGroup> offPageGroups();

    /**
     * TRUE when the document has content beyond its pages.
     */
    boolean hasOverflow();

    /** The margin notes of a page; none by default. */
    default List<MarginComment> notesFor(final int pageIndex) {
        // Layouts without margin notes need not override this; callers get an empty, unmodifiable
        // list.
        return List.of();
    }

    /** The layout of a page; empty by default. */
    default Optional<Pages.PageLayout> pageInfo(final int pageIndex) {
        // Callers must handle a page without layout, since this stays empty unless overridden.
        return Optional.empty();
    }
}
