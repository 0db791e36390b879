/*
 * Builds the cleanup checklist card from its markup and wires it up. bind gives each cleanup
 * category a check box and a size label and registers both in two enum maps. The link text, the
 * count label and the clear button's disabled state are bindings over every box's selected
 * property, so they refresh on each tick. Clearing hands the set of ticked categories to the
 * caller, and each size starts as a pending mark until the caller fills in the size properties it
 * receives.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectCleanupService;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;

/**
 * The cleanup categories of a project as a card: one {@code CheckBox} and size per
 * {@link ProjectCleanupService.CleanupScope}, a link ticking or unticking them all, and
 * one button clearing everything ticked at once.
 * Markup: {@code modal/cleanup_checklist_card.fxml}.
 */
public final class CleanupChecklistCardController {

    private static final String FXML = "/fxml/modal/cleanup_checklist_card.fxml";

    /** The size reads this until its real value is set. */
    private static final String SIZE_PENDING = "…";

    @FXML
    private Label targetName;

    @FXML
    private Hyperlink toggleAll;

    @FXML
    private CheckBox inputCacheBox;

    @FXML
    private CheckBox reviewBox;

    @FXML
    private CheckBox outputBox;

    @FXML
    private CheckBox errorBox;

    @FXML
    private CheckBox historyBox;

    @FXML
    private Label inputCacheSize;

    @FXML
    private Label reviewSize;

    @FXML
    private Label outputSize;

    @FXML
    private Label errorSize;

    @FXML
    private Label historySize;

    @FXML
    private Label countLabel;

    @FXML
    private Button closeButton;

    @FXML
    private Button cancelButton;

    @FXML
    private Button clearButton;

    /**
     * Filled by bind during fill; every later binding and handler reads the boxes from here, so a
     * category that was never bound can't appear in the ticked set.
     */
    private final Map<ProjectCleanupService.CleanupScope, CheckBox> boxes =
            new EnumMap<>(ProjectCleanupService.CleanupScope.class);

    /**
     * Handed to onSizes so the caller can set real sizes after the card is built; each label
     * follows its property through the binding.
     */
    private final Map<ProjectCleanupService.CleanupScope, StringProperty> sizes =
            new EnumMap<>(ProjectCleanupService.CleanupScope.class);

    /**
     * Loads the markup, fills the controller once and returns the root node for the caller to
     * show.
     */
    public static Parent load(String projectName,
                              Consumer<Set<ProjectCleanupService.CleanupScope>> onClear,
                              Consumer<Map<ProjectCleanupService.CleanupScope, StringProperty>> onSizes,
                              Runnable onDismiss) {
        ModalFxml.Loaded<CleanupChecklistCardController> loaded = ModalFxml.load(FXML);
        CleanupChecklistCardController controller = loaded.controller();
        controller.fill(projectName, onClear, onSizes, onDismiss);
        return loaded.root();
    }

    private void fill(String projectName,
                      Consumer<Set<ProjectCleanupService.CleanupScope>> onClear,
                      Consumer<Map<ProjectCleanupService.CleanupScope, StringProperty>> onSizes,
                      Runnable onDismiss) {
        targetName.setText(projectName);
        bind(ProjectCleanupService.CleanupScope.INPUT_CACHE, inputCacheBox, inputCacheSize);
        bind(ProjectCleanupService.CleanupScope.REVIEW, reviewBox, reviewSize);
        bind(ProjectCleanupService.CleanupScope.OUTPUT, outputBox, outputSize);
        bind(ProjectCleanupService.CleanupScope.ERROR, errorBox, errorSize);
        bind(ProjectCleanupService.CleanupScope.HISTORY, historyBox, historySize);
        // Only the input cache comes ticked; the other categories need a deliberate tick.
        inputCacheBox.setSelected(true);

        // Collected after all five bind calls, so the array holds one selected property per
        // category; the three bindings below recompute whenever any of them changes.
        var selections = boxes.values().stream().map(CheckBox::selectedProperty).toArray(Observable[]::new);
        toggleAll.textProperty().bind(Bindings.createStringBinding(
                () -> allTicked() ? "Odznacz wszystkie" : "Zaznacz wszystkie",
                selections));
        // Ticks all boxes when at least one is unticked and otherwise unticks all;
        // setVisited(false) stops the link from keeping its visited style after a click.
        toggleAll.setOnAction(event -> {
            toggleAll.setVisited(false);
            boolean tick = !allTicked();
            boxes.values().forEach(box -> box.setSelected(tick));
        });

        countLabel.textProperty().bind(Bindings.createStringBinding(
                () -> countText(boxes.values().stream().filter(CheckBox::isSelected).count()),
                selections));
        countLabel.setMinWidth(Region.USE_PREF_SIZE);

        clearButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> boxes.values().stream().noneMatch(CheckBox::isSelected),
                selections));
        // The callback gets a fresh EnumSet of the categories ticked at click time; the button is
        // disabled while none is ticked, so a click never passes an empty set.
        clearButton.setOnAction(event -> onClear.accept(ticked()));
        cancelButton.setOnAction(event -> onDismiss.run());
        closeButton.setOnAction(event -> onDismiss.run());
        // Called last, once the labels are bound to the properties, so any value the caller sets
        // straight away is already shown.
        onSizes.accept(sizes);
    }

    /** Registers one category's box and binds its size label to a pending size property. */
    private void bind(ProjectCleanupService.CleanupScope scope, CheckBox box, Label size) {
        boxes.put(scope, box);
        StringProperty property = new SimpleStringProperty(SIZE_PENDING);
        sizes.put(scope, property);
        size.textProperty().bind(property);
    }

    private boolean allTicked() {
        return boxes.values().stream().allMatch(CheckBox::isSelected);
    }

    private Set<ProjectCleanupService.CleanupScope> ticked() {
        Set<ProjectCleanupService.CleanupScope> selected =
                EnumSet.noneOf(ProjectCleanupService.CleanupScope.class);
        boxes.forEach((scope, box) -> {
            if (box.isSelected()) {
                selected.add(scope);
            }
        });
        return selected;
    }

    /**
     * Polish count wording: 0 gives "brak", 1 gives "1 element", 2 to 4 take "elementy" and
     * anything higher takes "elementów". With five boxes the count stays at most 5, so, for
     * example, 3 reads "3 elementy" and 5 reads "5 elementów".
     */
    private static String countText(long selected) {
        if (selected == 0) {
            return "brak";
        }
        if (selected == 1) {
            return "1 element";
        }
        return selected + (selected <= 4 ? " elementy" : " elementów");
    }
}
