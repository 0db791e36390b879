/*
 * Holds the bar's controls, which FXML loading injects into the annotated private fields, and
 * exposes each one through a getter that Lombok generates, so other code can attach handlers; the
 * class itself adds no behaviour.
 */
package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.Getter;

/**
 * Code-behind of the fit-adjustment bar: the FXML injects every control and this
 * class only hands them out to the code that wires them.
 */
@Getter
public class MaskSheetFitBarController {

    /**
     * Injection matches each field name to an fx:id in the FXML, so each name must equal its id.
     * Fields stay null until the loader has run, so the getters are only useful after loading.
     */
    @FXML private HBox root;

    @FXML private Button backButton;

    @FXML private Button leftButton;
    @FXML private Button rightButton;
    @FXML private Button upButton;
    @FXML private Button downButton;
    @FXML private Button rotateButton;
    @FXML private StackPane rotateHost;
    @FXML private VBox scaleHost;
    @FXML private HBox scaleBox;
    @FXML private TextField scaleText;
    @FXML private Button scaleUpButton;
    @FXML private StackPane scaleUpHost;
    @FXML private Button scaleDownButton;
    @FXML private StackPane scaleDownHost;

    @FXML private Label scaleCaption;
    @FXML private Button applyButton;
    @FXML private StackPane applyHost;
    @FXML private Label applyWaitNote;
    @FXML private Button hideButton;
    @FXML private Button resetButton;
    @FXML private Button restoreButton;
    @FXML private Button undoButton;
    @FXML private Button redoButton;

    @FXML private Button allPagesButton;

    @FXML private Separator planSeparator;
    @FXML private VBox planBox;
    @FXML private ToggleButton sheetPlanButton;
    @FXML private ToggleButton templatesPlanButton;
    /**
     * The toggle groups are injected like the controls; this class does not set which buttons
     * belong to each group.
     */
    @FXML private ToggleGroup planGroup;

    @FXML private ToggleButton allPagesScopeButton;
    @FXML private ToggleButton thisPageScopeButton;
    @FXML private ToggleGroup scopeGroup;

    /**
     * Renaming any field also renames its generated getter, such as getSpacer, which the wiring
     * code calls.
     */
    @FXML private Region spacer;
}
