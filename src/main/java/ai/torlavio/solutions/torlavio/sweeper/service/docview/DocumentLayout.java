package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.look.Pages;
import ai.fenvavio.documents.model.DocumentModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * The paged view of a document, built once by {@link #create}. The work is split by stage in the
 * same package: {@link OffPageCollector} gathers and buckets the off-flow blocks, and
 * {@link ViewBuilder} lays out the page rows. This holds only the resulting immutable layout
 * behind the {@link ViewLayout} interface.
 */
final class DocumentLayout implements ViewLayout {

    private final List<ViewRow> rows;
    private final List<OffPageGroup> offPageGroups;
    private final List<Pages.PageLayout> pageInfos;
    private final Map<Integer, Integer> rowToPage = new HashMap<>();
    private final Map<Integer, List<MarginComment>> rowItems = new HashMap<>();
    private final BlockOrder index;

    private DocumentLayout(ViewBuilder builder, List<OffPageGroup> groups, int blockCount) {
        this.rows = List.copyOf(builder.getRows());
        this.pageInfos = List.copyOf(builder.getPageInfos());
        this.offPageGroups = List.copyOf(groups);
        // Each list is copied so the layout does not change with the builder's lists.
        builder.getRowItems().forEach((k, v) -> rowItems.put(k, List.copyOf(v)));
        var blocks = new LinkedHashSet<Integer>();
        for (int r = 0; r < rows.size(); r++) {
            var ids = new ArrayList<>(rows.get(r).ids());
            // Margin items' blocks come after the row's own blocks, so a block's own row wins over
            // one it is only anchored in.
            notesFor(r).forEach(c -> ids.addAll(c.block())); // the row's blocks, then its margin items'
            for (int id : ids) {
                // putIfAbsent keeps the first row a block appears in, such as the first copy of a
                // repeated table header.
                rowToPage.putIfAbsent(id, r);
                blocks.add(id);
            }
        }
        // The LinkedHashSet keeps first-seen order with no duplicates.
        this.index = new BlockOrder(blocks.stream().mapToInt(Integer::intValue).toArray(), blockCount);
    }

    /**
     * Collects the off-flow blocks, runs the layout, and returns the built layout.
     */
    static DocumentLayout create(DocumentModel model) {
        var collector = OffPageCollector.collect(model);
        var builder = new ViewBuilder(model, collector).build();
        // header and footer references the layout never showed get flagged
        collector.flagUnused(builder.getUsedHeaders());
        return new DocumentLayout(builder, collector.toGroups(), model.blockCount());
    }

    @Override public List<MarginComment> notesFor(int rowIndex) {
        return rowItems.getOrDefault(rowIndex, List.of());
    }

    /**
     * Counts rows, including the separator rows between pages.
     */
    @Override public int pageCount() { return rows.size(); }

    @Override public ViewRow rowAt(int rowIndex) { return rows.get(rowIndex); }

    @Override public OptionalInt indexOf(int blockIndex) {
        var row = rowToPage.get(blockIndex);
        return row == null ? OptionalInt.empty() : OptionalInt.of(row);
    }

    @Override public BlockOrder blockOrder() { return index; }

    @Override public boolean hasOverflow() { return false; }

    @Override public List<OffPageGroup> offPageGroups() { return offPageGroups; }

    @Override public Optional<Pages.PageLayout> pageInfo(int page) {
        return page >= 0 && page < pageInfos.size()
                ? Optional.of(pageInfos.get(page)) : Optional.empty();
    }
}
