/*
 * Runs the editor's results tree: builds it from the context's DocumentTree, filters it by search
 * text and category checkboxes, applies bulk approve or reject to all filtered boxes, and moves
 * the view to the clicked or keyed item. Each filter change goes through refreshFilters, which
 * updates filterActive, calls DocumentTree.applyFilter with the text and the visible types, and
 * then runs context.onTreeChanged. FXML calls initialize first. EditorPanel.init then supplies the
 * context and calls onContextReady. Until a context with a view model exists, refreshFilters and
 * rebuild only return early.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.tree.PageTreeBuilder;
import ai.torlavio.solutions.torlavio.sweeper.util.PiTypeLabels;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.ui.BetaTypeMark;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.Action;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.BatchAction;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.BoxEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.HitGroupViewModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Cell;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

/**
 * Panel drzewa wyników edytora wraz z wyszukiwarką, filtrami kategorii
 * i akcjami zbiorczymi.
 *
 * Odpowiada za budowanie i odświeżanie drzewa, filtrowanie (tekst + kategorie)
 * oraz nawigację do zaznaczonego elementu. Komórki drzewa konfiguruje
 * PageTreeBuilder; akcje zbiorcze „zaznacz/odznacz wszystkie" wykonywane są
 * przez ActionHistoryController.
 */
public class EditorNavPaneController extends EditorPanel {

    // Typy bez pozycji w menu filtra kategorii (pozostają zawsze widoczne)
    private static final java.util.Set<PiType> HIDDEN_FILTER_TYPES = java.util.Set.of(
            PiType.NUMBER,
            PiType.PUBLIC_EMAIL,
            PiType.PUBLIC_TAX_ID,
            PiType.IP,
            PiType.PUBLIC_PHONE_NUMBER,
            PiType.DOCUMENT_NUMBER,
            PiType.LICENSE_PLATE,
            PiType.DRIVING_LICENSE
    );

    @FXML private TextField searchField;
    @FXML private MenuButton categoryFilterButton;
    @FXML private MenuButton pageSelectButton;
    @FXML private Label treeEmptyLabel;

    @FXML private TreeTableView<TreeNode> treeTableView;
    @FXML private TreeTableColumn<TreeNode, Boolean> colSelected;
    @FXML private TreeTableColumn<TreeNode, String> colType;
    @FXML private TreeTableColumn<TreeNode, String> colValue;

    private final PageTreeBuilder treeViewBuilder = new PageTreeBuilder();
    /**
     * Holds one property per PiType, kept in label order. Types in HIDDEN_FILTER_TYPES get a
     * property but no menu item. Their property starts true and is only ever set to true again, so
     * selectedTypes always includes them.
     */
    private final Map<PiType, BooleanProperty> visiblePiTypes = new EnumMap<>(PiType.class);
    /**
     * The full, unfiltered list of checkboxes. The menu shows only the subset that matches the
     * category search, so isFiltering and setAllFilteredCategories read this list rather than the
     * menu's current items.
     */
    private final List<CheckMenuItem> allCategoryMenuItems = new ArrayList<>();

    // Czy wyszukiwarka lub filtr kategorii coś ukrywa
    private final BooleanProperty filterActive = new SimpleBooleanProperty(false);
    /**
     * This field sits inside categorySearchMenuItem, which is created with hideOnClick false so
     * that typing in it does not close the menu.
     */
    private TextField categorySearchField;
    private CustomMenuItem categorySearchMenuItem;
    private MenuItem selectAllMenuItem;
    /**
     * These four texts are placeholders until bindPageSelectWords binds them in onContextReady.
     * The "Done" strings are read when clicked and shown as the message after the bulk change.
     */
    private final MenuItem approveAllItem = new MenuItem("Zaznacz wszystkie strony");
    private final MenuItem rejectAllItem = new MenuItem("Odznacz wszystkie strony");
    private final StringProperty approveAllDone = new SimpleStringProperty("Zaznaczono wszystkie strony");
    private final StringProperty rejectAllDone = new SimpleStringProperty("Odznaczono wszystkie strony");
    private MenuItem deselectAllMenuItem;

    @FXML
    public void initialize() {
        treeTableView.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
        // The placeholder appears when the table has no rows to show. Its text and reset button
        // depend on filterActive.
        treeTableView.setPlaceholder(buildTreePlaceholder());

        // Every edit of the search text re-applies the whole filter immediately.
        searchField.textProperty().addListener((obs, old, val) -> refreshFilters());

        // This runs first so that visiblePiTypes is filled before anything calls selectedTypes.
        initCategoryFilterMenu();
        initPageSelectMenu();
        initTreeNavigation();
    }

    @Override
    protected void onContextReady() {
        // Bulk approve and reject cannot be used while the document is loading.
        pageSelectButton.disableProperty().bind(context.state().loading());
        // The locked flag serves as the document-view flag. navigateToSelectedNode uses the same
        // flag to choose documentView().reveal.
        bindPageSelectWords(context.viewModel().lockedProperty());
        // This label replaces the whole table when showTable(false) runs. It differs from the
        // placeholder, which shows inside a visible but empty table.
        treeEmptyLabel.textProperty().bind(Bindings
                .when(context.state().busyProperty())
                .then("Wczytywanie danych...")
                .otherwise("Brak danych"));
    }

    public void refreshFilters() {
        // This is set before the null check, so the placeholder text and reset button follow the
        // filters even when there is no tree yet.
        filterActive.set(isFiltering());
        DocumentTree currentTree = context == null ? null : context.state().viewModel();
        if (currentTree == null) {
            return;
        }
        currentTree.applyFilter(searchField.getText(), selectedTypes());
        context.onTreeChanged().run();
    }

    /**
     * Deferred with runLater, so callers on any thread get the build on the FX thread. currentTree
     * is captured now, so the deferred build uses the model that existed at call time.
     */
    public void rebuild() {
        DocumentTree currentTree = context == null ? null : context.state().viewModel();
        if (currentTree == null) {
            return;
        }

        javafx.application.Platform.runLater(() -> {
            TreeItem<TreeNode> root = treeViewBuilder.buildTree(currentTree);

            // Columns are configured again on every rebuild because they receive the current tree
            // and history. afterTick is passed as the callback that runs after a checkbox change.
            treeViewBuilder.configureColumns(
                    treeTableView,
                    colType,
                    colValue,
                    colSelected,
                    context.history(),
                    currentTree,
                    this::afterTick
            );
            treeViewBuilder.configureRows(treeTableView);
            // While loading, the table is not editable, so ticks cannot change boxes.
            treeTableView.setEditable(!context.state().isLoading());

            treeTableView.setRoot(root);
            // The root is only a container, and its children appear as the top-level rows.
            treeTableView.setShowRoot(false);
            showTable(true);
            context.onTreeChanged().run();
        });
    }

    /** Callback po zmianie zaznaczenia przez tick w drzewie: filtr i overlay. */
    private void afterTick() {
        // Re-filters after a tick so the tree reflects the changed selection, then redraws the
        // page overlay.
        refreshFilters();
        context.renderOverlay().run();
    }

    public void showTree() {
        showTable(true);
    }

    /**
     * Unlike hideTree, this also drops the root so the old document's items leave the table.
     */
    public void clearTree() {
        treeTableView.setRoot(null);
        showTable(false);
    }

    public void hideTree() {
        showTable(false);
    }

    /**
     * The table and the empty label always have opposite visibility. Managed is toggled too, so
     * the hidden one takes no layout space.
     */
    private void showTable(boolean show) {
        treeTableView.setVisible(show);
        treeTableView.setManaged(show);
        treeEmptyLabel.setVisible(!show);
        treeEmptyLabel.setManaged(!show);
    }

    private Node buildTreePlaceholder() {
        Label message = new Label();
        message.getStyleClass().add("empty-state-text");
        message.textProperty().bind(Bindings
                .when(filterActive)
                .then("Filtry ukrywają wszystkie wyniki")
                .otherwise("Brak danych"));

        Button reset = new Button("Wyczyść filtry");
        reset.getStyleClass().add("btn-quiet");
        reset.setOnAction(e -> clearFilters());
        reset.visibleProperty().bind(filterActive);
        // Binding managed to visible means the hidden button leaves no gap under the message.
        reset.managedProperty().bind(reset.visibleProperty());

        VBox placeholder = new VBox(10, message, reset);
        placeholder.setAlignment(Pos.CENTER);
        return placeholder;
    }

    public void resetForNewDocument() {
        clearFilters();
    }

    /** Czyści wyszukiwarkę i przywraca widoczność wszystkich kategorii. */
    private void clearFilters() {
        searchField.clear();
        // Setting each property also ticks its bound menu item, and each ticked item fires
        // refreshFilters. The final call guarantees one refresh even when nothing changed.
        visiblePiTypes.forEach((type, property) -> property.set(true));
        refreshFilters();
    }

    private boolean isFiltering() {
        // A blank or whitespace-only search counts as no search. Only menu items are checked,
        // because hidden types cannot be unticked.
        String search = searchField.getText();
        return (search != null && !search.isBlank())
                || allCategoryMenuItems.stream().anyMatch(item -> !item.isSelected());
    }

    public void focusBox(BoxEntry boxVM) {
        treeViewBuilder.revealItem(treeTableView, boxVM, 10, true, true);
    }

    private void initCategoryFilterMenu() {
        selectAllMenuItem = new MenuItem("Pokaż wszystkie kategorie");
        selectAllMenuItem.setOnAction(e -> setAllFilteredCategories(true));

        deselectAllMenuItem = new MenuItem("Ukryj wszystkie kategorie");
        deselectAllMenuItem.setOnAction(e -> setAllFilteredCategories(false));

        categorySearchField = new TextField();
        categorySearchField.setPromptText("Szukaj kategorii...");
        categorySearchMenuItem = new CustomMenuItem(categorySearchField, false);

        categorySearchField.textProperty().addListener((obs, old, val) -> {
            rebuildCategoryMenu(val);
            // Returns focus to the search field after each rebuild so typing can continue.
            categorySearchField.requestFocus();
        });

        // Clearing the text fires the listener above, so the next opening shows the full list.
        categoryFilterButton.setOnHidden(e -> categorySearchField.clear());

        List<PiType> categories = Arrays.stream(PiType.values())
                .sorted(PiTypeLabels.labelComparator())
                .toList();
        // Iterating in label order makes both allCategoryMenuItems and the menu alphabetical by
        // label.
        for (PiType category : categories) {
            SimpleBooleanProperty bp = new SimpleBooleanProperty(true);
            visiblePiTypes.put(category, bp);
            if (HIDDEN_FILTER_TYPES.contains(category)) {
                continue;
            }
            CheckMenuItem item = new CheckMenuItem(PiTypeLabels.labelOf(category));
            BetaTypeMark.markIfBeta(item, category);
            item.setSelected(true);
            item.setUserData(category);
            // The two-way binding keeps the checkbox and visiblePiTypes in sync in both
            // directions. The listener then re-filters on every toggle.
            item.selectedProperty().bindBidirectional(bp);
            item.selectedProperty().addListener((o, oldV, newV) -> refreshFilters());
            allCategoryMenuItems.add(item);
        }
        rebuildCategoryMenu("");
    }

    /**
     * Changes only the items that match the current category search. For example, with query "ad",
     * only labels containing "ad" are ticked or unticked. Each change fires refreshFilters. The
     * explicit call covers the case where no item changed.
     */
    private void setAllFilteredCategories(boolean selected) {
        String q = categorySearchField.getText();
        String filter = q == null ? "" : q.trim().toLowerCase(java.util.Locale.ROOT);
        allCategoryMenuItems.stream()
                .filter(item -> matchesMenuFilter(item, filter))
                .forEach(item -> item.setSelected(selected));
        refreshFilters();
        rebuildCategoryMenu(categorySearchField.getText());
        // Clearing fires the search listener, which rebuilds the menu once more with an empty
        // query, so the full list is shown again.
        categorySearchField.clear();
    }

    /**
     * The head is always the same five entries: show all, hide all, separator, search field,
     * separator. The separators are new objects each time. Below the head come the matching
     * checkboxes, or one disabled "no matches" item.
     */
    private void rebuildCategoryMenu(String searchText) {
        String filter = searchText == null ? "" : searchText.trim().toLowerCase(java.util.Locale.ROOT);
        categoryFilterButton.getItems().setAll(
                selectAllMenuItem,
                deselectAllMenuItem,
                new SeparatorMenuItem(),
                categorySearchMenuItem,
                new SeparatorMenuItem()
        );
        List<CheckMenuItem> matches = allCategoryMenuItems.stream()
                .filter(item -> matchesMenuFilter(item, filter))
                .toList();
        if (matches.isEmpty()) {
            MenuItem empty = new MenuItem("Brak dopasowań");
            empty.setDisable(true);
            categoryFilterButton.getItems().add(empty);
        } else {
            categoryFilterButton.getItems().addAll(matches);
        }
    }

    /**
     * The query must already be trimmed and lower-cased. An empty query matches everything.
     * Otherwise the match is a case-insensitive substring, so "  Ad " becomes "ad" and matches any
     * label containing "ad".
     */
    private static boolean matchesMenuFilter(MenuItem item, String filterLower) {
        String text = item.getText() != null ? item.getText() : "";
        return filterLower.isEmpty() || text.toLowerCase(java.util.Locale.ROOT).contains(filterLower);
    }

    private Set<PiType> selectedTypes() {
        return visiblePiTypes.entrySet().stream()
                .filter(entry -> entry.getValue().get())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    private void initPageSelectMenu() {
        // The "Done" text is read with get() at click time, so the message uses the wording bound
        // for the current view.
        approveAllItem.setOnAction(e -> changeStateForAllVisible(BoxState.APPROVED, approveAllDone.get()));
        rejectAllItem.setOnAction(e -> changeStateForAllVisible(BoxState.REJECTED, rejectAllDone.get()));
        pageSelectButton.getItems().setAll(approveAllItem, rejectAllItem);
    }

    /**
     * Etykiety tej samej akcji zbiorczej zmieniają się zależnie od widoku:
     * w widoku dokumentu „cały dokument", w przeciwnym razie „wszystkie strony".
     */
    private void bindPageSelectWords(javafx.beans.value.ObservableBooleanValue onDocumentView) {
        approveAllItem.textProperty().bind(Bindings
                .when(onDocumentView)
                .then("Zaznacz cały dokument")
                .otherwise("Zaznacz wszystkie strony"));
        rejectAllItem.textProperty().bind(Bindings
                .when(onDocumentView)
                .then("Odznacz cały dokument")
                .otherwise("Odznacz wszystkie strony"));
        approveAllDone.bind(Bindings
                .when(onDocumentView)
                .then("Zaznaczono cały dokument")
                .otherwise("Zaznaczono wszystkie strony"));
        rejectAllDone.bind(Bindings
                .when(onDocumentView)
                .then("Odznaczono cały dokument")
                .otherwise("Odznaczono wszystkie strony"));
    }

    /**
     * Ustawia wybrany stan dla wszystkich encji PI widocznych w bieżącym filtrze.
     *
     * <p>Zmiany wykonywane są jako jedna {@code BatchAction} w historii akcji.</p>
     */
    private void changeStateForAllVisible(BoxState desired, String message) {
        // If there are no steps and no filter is active, history is skipped but the tree is still
        // re-filtered, redrawn and rebuilt, and the success message still appears. If perform
        // returns false, the method stops before any refresh or message.
        DocumentTree currentTree = context.state().viewModel();
        if (currentTree == null) {
            return;
        }

        List<ActionCommand> steps = stepsForAllVisible(currentTree, desired);
        if (steps.isEmpty() && filterActive.get()) {
            // Nic do zmiany, bo filtry ukrywają wszystkie wyniki
            context.showMessage().accept("Filtry ukrywają wszystkie wyniki — nic nie zmieniono");
            return;
        }
        if (!steps.isEmpty() &&
                !context.history().perform(new BatchAction(steps), currentTree)) {
            return;
        }
        // The filter is re-applied before rebuild so the rebuilt tree reflects the states just
        // changed.
        currentTree.applyFilter(searchField.getText(), selectedTypes());
        context.renderOverlay().run();
        rebuild();
        context.showMessage().accept(message);
    }

    /**
     * Zbiera boxy grup trafień dokumentu i tworzy kroki ustawiające im
     * wskazany stan (Approve / Reject).
     */
    static List<ActionCommand> stepsForAllVisible(DocumentTree documentVm, BoxState desired) {
        // Flattens matchingChildren from every hit group into the steps for Action.tickAll. The
        // caller treats an empty result under an active filter as "filters hide everything".
        return Action.tickAll(
                documentVm.allHitGroups().stream()
                        .flatMap(HitGroupViewModel::matchingChildren),
                desired);
    }

    /**
     * Konfiguruje zdarzenia kliknięcia i klawiatury w drzewie.
     */
    private void initTreeNavigation() {
        // An event filter runs before the cells' own handlers. Only the primary button navigates.
        // Empty rows have a null item, and the isInstance filter drops them.
        treeTableView.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() != MouseButton.PRIMARY) {
                return;
            }
            Node target = e.getPickResult().getIntersectedNode();
            if (target == null) {
                return;
            }

            Optional<TreeTableRow<?>> row = findParentRow(target);
            row.map(Cell::getItem)
               .filter(TreeNode.class::isInstance)
               .map(TreeNode.class::cast)
               .ifPresent(this::navigateToSelectedNode);
        });

        treeTableView.setOnKeyPressed(e -> {
            // Only selection-moving keys (arrows, page, home and end, and the keypad arrows)
            // trigger navigation. Other keys keep their default handling.
            if (!isTreeNavigationKey(e.getCode())) {
                return;
            }
            // Zaznaczenie zmienia się dopiero po obsłudze klawisza; nawigacja po jego aktualizacji.
            javafx.application.Platform.runLater(() -> {
                TreeItem<TreeNode> selected = treeTableView.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    navigateToSelectedNode(selected.getValue());
                }
            });
        });
    }

    /**
     * Przenosi widok do zaznaczonego elementu drzewa.
     * W widoku dokumentu deleguje do DocumentViewPanels.reveal;
     * w przeciwnym razie nawiguje do widocznych boxów poddrzewa.
     */
    private void navigateToSelectedNode(TreeNode selected) {
        if (selected == null || context == null) {
            return;
        }
        if (context.viewModel().lockedProperty().get()) {
            context.documentView().reveal(selected);
            return;
        }
        // A single box is navigated to alone. Any other node sends its ticked descendant boxes,
        // along with its depth.
        List<AnnotationBox> visibleBoxes = selected instanceof AnnotationBox selectedBox
                ? List.of(selectedBox)
                : collectVisibleBoxes(selected);
        context.navigateToBoxes().accept(selected.depth(), visibleBoxes);
    }

    /** Zbiera boxy poddrzewa, pomijając niezaznaczone węzły. */
    private static List<AnnotationBox> collectVisibleBoxes(TreeNode root) {
        java.util.List<AnnotationBox> result = new java.util.ArrayList<>();
        java.util.Deque<TreeNode> stack = new java.util.ArrayDeque<>();
        stack.push(root);

        while (!stack.isEmpty()) {
            TreeNode current = stack.pop();
            if (!current.isSelected()) {
                continue;
            }
            if (current instanceof AnnotationBox annotationBox) {
                result.add(annotationBox);
            } else {
                current.getChildren().forEach(stack::push);
            }
        }
        return result;
    }

    /**
     * Szuka najbliższego TreeTableRow wśród przodków klikniętego węzła.
     */
    private static Optional<TreeTableRow<?>> findParentRow(Node start) {
        // The search starts at the clicked node itself, then climbs parents until it finds a row
        // or reaches the top of the scene graph.
        Node node = start;
        while (node != null) {
            if (node instanceof TreeTableRow<?> table) {
                return Optional.of(table);
            }
            node = node.getParent();
        }
        return Optional.empty();
    }

    private static boolean isTreeNavigationKey(KeyCode code) {
        return switch (code) {
            case UP, DOWN, PAGE_UP, PAGE_DOWN, HOME, END,
                    KP_UP, KP_DOWN -> true;
            default -> false;
        };
    }

}
