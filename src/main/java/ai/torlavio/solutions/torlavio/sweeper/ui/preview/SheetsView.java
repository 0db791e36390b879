package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import ai.torlavio.solutions.masker.MaskPreview;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * One sheet or many. A single sheet is a grid spanned to the region; several become a tab per sheet across the bottom,
 * with a sheet filled only when its tab is opened, so a workbook of fifty is not fifty grids.
 */
final class SheetsView implements FormatView {

    static final String EMPTY_SHEET = "Arkusz jest pusty.";

    private final Node node;
    /**
     * Only tables already built are listed; a tab never opened has no table and nothing to
     * repaint.
     */
    private final List<SheetTable> tables = new ArrayList<>();  // the tables built so far, to recolour
    private HighlightIndex highlights;

    private SheetsView(Node node, HighlightIndex highlights) {
        this.node = node;
        this.highlights = highlights;
    }

    static SheetsView single(MaskPreview.TableBlock sheet, HighlightIndex highlights) {
        var table = new SheetTable(sheet, 0, highlights);
        var view = new SheetsView(framed(withNotice(table)), highlights);
        view.tables.add(table);
        return view;
    }

    /**
     * Every tab is made up front but left without content; its sheet is only built the first time
     * the tab is selected.
     */
    static SheetsView tabbed(List<MaskPreview.TableBlock> sheets, HighlightIndex highlights) {
        var pane = new TabPane();
        pane.getStyleClass().add("preview-sheets");
        pane.setSide(Side.BOTTOM);  // Excel's own bar
        pane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        var view = new SheetsView(pane, highlights);
        for (var n = 0; n < sheets.size(); n++) {
            var sheet = sheets.get(n);
            // Copied into an effectively final local so that the listener holds this sheet's index
            // and not the loop counter.
            var section = n;
            var tab = new Tab(sheet.title());
            tab.selectedProperty().addListener((obs, was, selected) -> {
                if (selected) {
                    view.fill(tab, sheet, section);
                }
            });
            pane.getTabs().add(tab);
        }
        return view;
    }

    private void fill(Tab tab, MaskPreview.TableBlock sheet, int section) {
        // A tab selected a second time keeps the content it already has, since that table is still
        // in tables.
        if (tab.getContent() != null) {
            return;  // already built, and recoloured along with the rest
        }
        Node pane;
        if (BlankContent.isBlank(sheet)) {  // a blank sheet has nothing to mask
            pane = DocumentPreviewView.message(EMPTY_SHEET);
        } else {
            var table = new SheetTable(sheet, section, highlights);  // built against the current highlights
            tables.add(table);
            pane = withNotice(table);
        }
        tab.setContent(framed(pane));
    }

    private static Node withNotice(SheetTable table) {
        return table.notice().map(text -> {  // the table takes the room under the notice
            var label = new Label(text);
            label.getStyleClass().add("preview-notice");
            label.setWrapText(true);
            label.setMaxWidth(Double.MAX_VALUE);
            VBox.setVgrow(table.node(), Priority.ALWAYS);
            return (Node) new VBox(8, label, table.node());
        }).orElse(table.node());
    }

    private static Node framed(Node content) {
        var sheet = new StackPane(content);
        sheet.getStyleClass().add("preview-sheet");
        return sheet;
    }

    @Override
    public Node node() {
        return node;
    }

    @Override
    public void recolour(HighlightIndex highlights) {
        // Stored first so that a sheet built later from fill starts with these highlights and not
        // the older ones.
        this.highlights = highlights;  // a tab opened later is filled against the current set
        tables.forEach(table -> table.recolour(highlights));
    }
}
