package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.look.Pages;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.PageBreak;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Lays a {@link DocumentModel}'s blocks out as {@link ViewRow}s, section by section, as a fluent
 * {@link #build()}. The page turns at the model's page breaks; a table broken across pages gets its
 * header rows repeated on the new page. Headers and footers frame each page, and the last page
 * also takes the remaining notes, text boxes, comments and frames. Paragraphs are first merged
 * into rows (see {@link ViewRowBuilder}).
 */
final class ViewBuilder {

    private final OffPageCollector collector;
    private final ViewRowBuilder rowBuilder;
    private final RowIndex rowIndex;

    /** The finished rows and the margin items anchored in each, by row index. */
    private final List<ViewRow> rows = new ArrayList<>();
    private final Map<Integer, List<MarginComment>> rowItems = new HashMap<>();
    /** Note blocks queued by the rows added, flushed before the page's footer. */
    private final List<Integer> pendingNotes = new ArrayList<>();
    private final List<Pages.PageLayout> pageInfos = new ArrayList<>();
    private final List<Pages.Section> pages;
    private final boolean facing;
    private final Map<Integer, List<PageBreak>> breaksByPage = new HashMap<>();
    /** The {@link #matchKey} keys of the table rows that repeat at the top of a new page. */
    private final Set<Long> matchKeys = new HashSet<>();
    /** Header/footer references the page layout shows, so unused ones can be flagged. */
    private final Set<String> usedHeaders = new HashSet<>();
    private final Map<Pages.Variant, String> firstPageTexts = new EnumMap<>(Pages.Variant.class);
    private final Map<Pages.Variant, String> restPageTexts = new EnumMap<>(Pages.Variant.class);
    /**
     * Starts at -1 so the first startPage makes it 0 and adds no separator row before the first
     * page.
     */
    private int pageNumber = -1;
    private int rowsOnPage;
    private Optional<String> footerText = Optional.empty();
    /** A table's leading header rows, by table, repeated after a break inside that table. */
    private final Map<Integer, List<ViewRow>> keptRows = new HashMap<>();
    private final Set<Integer> skippedRows = new HashSet<>();

    ViewBuilder(DocumentModel model, OffPageCollector collector) {
        this.collector = collector;
        rowBuilder = new ViewRowBuilder(model);
        rowIndex = new RowIndex(model, collector.keyedBlocks);
        var look = model.getLook();
        pages = look.getPages().sections().isEmpty() ? List.of(defaultPage()) : look.getPages().sections();
        facing = look.getPages().titlePage();
        model.getPagination().forEach(pb -> breaksByPage.computeIfAbsent(pb.position(), k -> new ArrayList<>()).add(pb));
        look.getTables().headerRows()
                .forEach(headerRow -> matchKeys.add(matchKey(headerRow.gridIndex(), headerRow.rowIndex())));
    }

    /** With no section list, one default page carrying the first header and footer reference. */
    private Pages.Section defaultPage() {
        return Pages.Section.withHeaderFooter(collector.headers.keySet().stream().findFirst(),
                collector.footers.keySet().stream().findFirst());
    }

    /* ----- package-private accessors used by DocumentLayout ----- */

    List<ViewRow> getRows() { return rows; }
    Map<Integer, List<MarginComment>> getRowItems() { return rowItems; }
    List<Pages.PageLayout> getPageInfos() { return pageInfos; }
    Set<String> getUsedHeaders() { return usedHeaders; }

    /** Lays the blocks out section by section (each section starts on a fresh page). */
    ViewBuilder build() {
        // Computed once up front; section i lays out exactly perPage.get(i), so sections and
        // groups must stay the same length.
        var perPage = groupRowsByPage();
        for (int i = 0; i < pages.size(); i++) {
            var page = pages.get(i);
            loadPageTexts(page);
            // Reset per section so pickPageText sees 0 on the section's first page and can choose
            // the first-page variant.
            rowsOnPage = 0;
            startPage(page);
            layoutPage(page, rowBuilder.buildRows(perPage.get(i)));
            finishPage(i == pages.size() - 1);
        }
        return this;
    }

    /** Assigns each body block to the first section ending at or after it; the last takes the rest. */
    private List<List<Integer>> groupRowsByPage() {
        var perPage = new ArrayList<List<Integer>>();
        pages.forEach(p -> perPage.add(new ArrayList<>()));
        for (int poId : collector.bodyBlocks) {
            int i = 0;
            while (i < pages.size() - 1 && pages.get(i).endBlock() < poId) i++;
            perPage.get(i).add(poId);
        }
        return perPage;
    }

    /** Adds a section's rows, turning the page before a row that starts on a break and after one a break falls in. */
    private void layoutPage(Pages.Section page, List<ViewRow> sectionRows) {
        boolean pageHasItems = false;
        for (int r = 0; r < sectionRows.size(); r++) {
            var row = sectionRows.get(r);
            // Only turns the page when something is already on it, so a break at the start of a
            // section's first row gives no blank page.
            if (pageHasItems && startsWithBreak(row)) {
                addSplitRows(page, r > 0 ? sectionRows.get(r - 1) : null, row);
            }
            addRow(row.withIndex(pageNumber));
            pageHasItems = true;
            trackRow(row);
            // Not on the last row: finishPage in build already closes the page, and turning here
            // would leave an empty page.
            if (r < sectionRows.size() - 1 && endsWithBreak(row)) {
                addSplitRows(page, row, sectionRows.get(r + 1));
                // Cleared so the next row, if it also starts on a break, does not turn the page a
                // second time.
                pageHasItems = false;
            }
        }
    }

    /** Turns the page and, when a table's body continues across the break, repeats its header rows. */
    private void addSplitRows(Pages.Section page, ViewRow before, ViewRow after) {
        // Closing before opening keeps notes queued by the previous rows and the old footer on the
        // page they belong to.
        finishPage(false);
        startPage(page);
        // Same startLine means both rows come from one table; a row that is itself a header row is
        // not preceded by a repeat.
        if (before instanceof ViewRow.TableRow t1 && after instanceof ViewRow.TableRow t2
                && t1.startLine() == t2.startLine() && !hasMatch(t2)) {
            // repeat the table's header rows at the top of the new page
            keptRows.getOrDefault(t2.startLine(), List.of())
                    .forEach(row -> addRow(row.withIndex(pageNumber)));
        }
    }

    /** Collects a table's leading header rows; its first other row ends the collection for that table. */
    private void trackRow(ViewRow row) {
        // Once a table shows a non-header row it is skipped for good, so only its leading header
        // rows are kept.
        if (!(row instanceof ViewRow.TableRow t) || skippedRows.contains(t.startLine())) return;
        if (hasMatch(t)) {
            keptRows.computeIfAbsent(t.startLine(), k -> new ArrayList<>()).add(t);
        } else {
            skippedRows.add(t.startLine());
        }
    }

    private boolean hasMatch(ViewRow.TableRow t) {
        return matchKeys.contains(matchKey(t.startLine(), t.endLine()));
    }

    private static long matchKey(int r1, int r2) {
        // Packs two ints into one long: r1 in the high 32 bits, r2 in the low 32 masked so a
        // negative r2 does not sign-extend over r1. Example: (1, 2) gives 0x0000000100000002.
        return ((long) r1 << 32) | (r2 & 0xffffffffL);
    }

    /** Whether a break lies at the very start of the row's first block. */
    private boolean startsWithBreak(ViewRow row) {
        // getFirst throws on a row with no ids.
        int id = row.ids().getFirst();
        return breaksByPage.getOrDefault(id, List.of()).stream().anyMatch(pb -> pb.at().start() == 0);
    }

    /** Whether a break falls past the row's start, so the page turns inside it. */
    private boolean endsWithBreak(ViewRow row) {
        var ids = row.ids();
        for (int i = 0; i < ids.size(); i++) {
            boolean atStart = i == 0;
            if (breaksByPage.getOrDefault(ids.get(i), List.of()).stream()
                    .anyMatch(pb -> !atStart || pb.at().start() > 0)) return true;
        }
        return false;
    }

    /** Opens a page: a separator after the previous page, the page's header rows, and its footer choice. */
    private void startPage(Pages.Section page) {
        if (pageNumber >= 0) rows.add(new ViewRow.EmptyRow(pageNumber));
        pageNumber++;
        pageInfos.add(page.page());
        pickPageText(page.differentFirst(), firstPageTexts)
                .ifPresent(id -> addKeyedAnnotations(id, collector.headers, ViewRow.Role.HEADER));
        // The footer is only chosen here and added in finishPage, after the page's rows and notes.
        footerText = pickPageText(page.differentFirst(), restPageTexts);
    }

    /** Closes a page: pending notes land above the footer; the remaining off-flow items go on the last page. */
    private void finishPage(boolean last) {
        flushNotes();
        if (last) {
            addAnnotations(collector.noteBlocks, ViewRow.Role.NOTE);
            addAnnotations(collector.textBoxBlocks, ViewRow.Role.TEXT_BOX);
            addAnnotations(collector.commentBlocks, ViewRow.Role.COMMENT);
            rowIndex.unclaimedFrames(pageNumber).forEach(this::addRow);
            // Flushed again because the last-page items and frames added just above can queue more
            // notes.
            flushNotes();
        }
        footerText.ifPresent(id -> addKeyedAnnotations(id, collector.footers, ViewRow.Role.FOOTER));
        // Counts pages finished in this section; only the first page has 0.
        rowsOnPage++;
    }

    /** Adds the queued note rows, repeating while adding them queues more. */
    private void flushNotes() {
        while (!pendingNotes.isEmpty()) {
            // Copied and cleared first because addRow can append to pendingNotes while the loop
            // runs.
            var notes = new ArrayList<>(pendingNotes);
            pendingNotes.clear();
            notes.forEach(id -> addRow(new ViewRow.TextRow(pageNumber, id, ViewRow.Role.NOTE)));
        }
    }

    private void addAnnotations(List<Integer> ids, ViewRow.Role role) {
        for (int id : ids) {
            if (!rowIndex.isClaimed(id)) addRow(new ViewRow.TextRow(pageNumber, id, role));
        }
    }

    /** Adds a row and attaches the margin items, frames and queued notes anchored in it. */
    private void addRow(ViewRow row) {
        rows.add(row);
        // Index of the row just added; margin items are keyed by it, so rows must not be removed
        // or reordered after this.
        int li = rows.size() - 1;
        for (int id : row.ids()) {
            var items = rowIndex.itemsAt(id);
            if (!items.isEmpty()) rowItems.computeIfAbsent(li, k -> new ArrayList<>()).addAll(items);
            pendingNotes.addAll(rowIndex.takeFootnotes(id));
        }
        // Frames go in a second pass so they follow the row's own margin items; each frame's
        // addRow repeats this for its ids.
        for (int id : row.ids()) {
            rowIndex.framesAt(id, pageNumber).forEach(this::addRow);
        }
    }

    /**
     * The header or footer reference for this page: the first-page variant on a section's first
     * page when the section asks for one; else the even variant on even pages, or the default.
     */
    private Optional<String> pickPageText(boolean differentFirstPage, Map<Pages.Variant, String> variants) {
        if (differentFirstPage && rowsOnPage == 0) return Optional.ofNullable(variants.get(Pages.Variant.FIRST));
        // pageNumber is 0-based, so the 2nd, 4th... page counts as even.
        if (facing && (pageNumber + 1) % 2 == 0) return Optional.ofNullable(variants.get(Pages.Variant.EVEN));
        return Optional.ofNullable(variants.get(Pages.Variant.DEFAULT));
    }

    private void loadPageTexts(Pages.Section page) {
        // Entries are merged into maps that are never cleared, so a section without a given
        // variant keeps the one from an earlier section.
        page.headers().forEach(e -> firstPageTexts.put(e.variant(), e.part()));
        page.footers().forEach(e -> restPageTexts.put(e.variant(), e.part()));
    }

    private void addKeyedAnnotations(String headerId, Map<String, List<Integer>> byRef, ViewRow.Role role) {
        var ids = byRef.get(headerId);
        // An unknown reference adds nothing and is not recorded as used.
        if (ids == null) return;
        usedHeaders.add(headerId);
        ids.forEach(id -> addRow(new ViewRow.TextRow(pageNumber, id, role)));
    }
}
