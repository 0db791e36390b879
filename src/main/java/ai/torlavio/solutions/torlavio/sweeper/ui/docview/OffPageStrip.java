package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.service.docview.OffPageGroup;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.PolishCount;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * What lies off the document's pages, folded in one collapsible strip. Every {@link BlockText} it
 * shows is its own, taken from the shared {@link ViewState}; {@link #refresh()} releases each of them
 * before the rows rebuild.
 */
final class OffPageStrip extends VBox {

  private static final double MAX_OPEN_HEIGHT = 240;

  private static final double LABEL_WIDTH = 160;

  private final ViewState state;

  private final Button header = new Button();

  private final VBox rows = new VBox(6);

  private final ScrollPane scroll = new ScrollPane(rows);

  /** The texts now in the rows — the strip's own, to be released before the rows rebuild. */
  private final List<BlockText> shown = new ArrayList<>();

  private List<OffPageGroup> groups = List.of();

  private IntConsumer onLeavingRow = block -> {
  };

  private boolean open;

  OffPageStrip(ViewState state) {
    this.state = state;
    getStyleClass().add("doc-view-off-page");
    header.getStyleClass().add("doc-view-off-page-title");
    header.setMaxWidth(Double.MAX_VALUE);
    header.setOnAction(event -> setOpen(!open));
    scroll.setFitToWidth(true);
    scroll.setMaxHeight(MAX_OPEN_HEIGHT);
    rows.setPadding(new Insets(6, 12, 6, 12));
    getChildren().add(header);
    setVisible(false);
    setManaged(false);
  }

  /** Shows the groups, collapsed; the strip hides when there are none. */
  void show(List<OffPageGroup> newGroups) {
    // The list is copied so a later change to the caller's list leaves the rows and the title
    // untouched.
    groups = List.copyOf(newGroups);
    // A new set of groups always starts collapsed.
    open = false;
    var any = !groups.isEmpty();
    setVisible(any);
    setManaged(any);
    refresh();
  }

  void clear() {
    show(List.of());
  }

  boolean isOpen() {
    return open;
  }

  void setOpen(boolean toOpen) {
    // The strip never opens with no groups, so an empty strip shows only its header.
    open = toOpen && !groups.isEmpty();
    refresh();
  }

  /** The header's title: a warning when a block disappears on save, else the count of hits. */
  String title() {
    if (blocks().stream().anyMatch(state::leaves)) {
      return "Poza stronami dokumentu: zniknie przy zapisie";
    }
    return "Poza stronami dokumentu: " + PolishCount.hits(state.hits().countGroups(blocks()));
  }

  boolean holds(int block) {
    return blocks().contains(block);
  }

  /** Opens the strip and scrolls to the row of the block. */
  void reveal(int block) {
    setOpen(true);
    // CSS and layout run first so the row bounds and the viewport height are current before the
    // scroll position is worked out.
    applyCss();
    layout();
    for (var node : rows.getChildren()) {
      if (node.getUserData() instanceof Integer row && row == block) {
        // The height by which the rows exceed the viewport; zero or less means everything fits and
        // no scrolling is possible.
        var overflow = rows.getBoundsInLocal().getHeight()
            - scroll.getViewportBounds().getHeight();
        var rowInPanel = node.getBoundsInParent();
        // The row's top over the overflow gives the scroll fraction: a row at 300 with 600 of
        // overflow gives 0.5.
        scroll.setVvalue(
            overflow <= 0 ? 0 : Math.clamp(rowInPanel.getMinY() / overflow, 0, 1));
        return;
      }
    }
  }

  void onLeavingRowClicked(IntConsumer action) {
    onLeavingRow = action;
  }

  /** Tells whether a text is one of the strip's own. */
  boolean showsText(BlockText text) {
    return shown.contains(text);
  }

  /**
   * Tells if a scene point is over the open rows. It asks the layout, which moves.
   */
  boolean rowsContain(double sceneX, double sceneY) {
    return open && scroll.localToScene(scroll.getBoundsInLocal()).contains(sceneX, sceneY);
  }

  /**
   * Rebuilds the panel from the shown groups: it hands back the texts it has bound, then replaces
   * the rows.
   */
  void refresh() {
    // Each text is handed back to the shared state before the rows go, so none stays bound to a
    // node that is no longer shown.
    shown.forEach(state::release);
    shown.clear();
    rows.getChildren().clear();
    header.setText((open ? "▾ " : "▸ ") + title());
    if (open) {
      groups.forEach(this::addGroup);
      // The scroll pane is added only once, since a node cannot sit twice among the children.
      if (!getChildren().contains(scroll)) {
        getChildren().add(scroll);
      }
    } else {
      getChildren().remove(scroll);
    }
  }

  /** The blocks of all rows of the groups. */
  private Set<Integer> blocks() {
    var result = new HashSet<Integer>();
    groups.forEach(group -> group.rows().forEach(row -> result.add(row.index())));
    return result;
  }

  private void addGroup(OffPageGroup group) {
    var header = new Label(ViewTexts.group(group.group()));
    header.getStyleClass().add("doc-view-off-page-group");
    rows.getChildren().add(header);
    group.rows().forEach(row -> rows.getChildren().add(row(row)));
  }

  private HBox row(OffPageGroup.Row row) {
    var label = new Label(ViewTexts.row(row.kind()));
    label.getStyleClass().add("doc-view-off-page-label");
    label.setMinWidth(LABEL_WIDTH);
    var result = new HBox(12, label);
    // The block index rides on the row so reveal can find the row again.
    result.setUserData(row.index());
    // A block that leaves on save gets a clickable notice instead of its text, and takes no text
    // from the state.
    if (state.leaves(row.index())) {
      var leaves = new Label("zniknie przy zapisie");
      leaves.getStyleClass().add("doc-view-off-page-leaves");
      leaves.setOnMouseClicked(click -> onLeavingRow.accept(row.index()));
      result.getChildren().add(leaves);
    } else {
      var text = state.panelTextOf(row.index());
      shown.add(text);
      result.getChildren().add(text);
    }
    return result;
  }
}
