/*
 * Builds and runs the JavaFX project-configuration modal. The constructor only stores the project,
 * the callbacks, the sheet catalogue, the entitlements, the template supplier and the
 * changed-outside flag. FXMLLoader then injects the fields and calls initialize(), which fills
 * every card from one read of project.config(). Save and Approve both go through saveWith. It
 * checks the number fields, commits the slider text, resolves naming, the sheet automation and the
 * templates, and then hands a new ProjectConfig to a commit consumer. A risk question can re-enter
 * saveWith with confirmed set, and the removed-sheet label and the shown history figures are state
 * kept between initialize() and save.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageOrientation;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageSize;
import ai.torlavio.solutions.torlavio.sweeper.config.PdfQuality;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings;
import ai.torlavio.solutions.torlavio.sweeper.util.PiTypeLabels;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.EmptyBehaviour;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.AssistedUsage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.BatchUsage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.FittedOnceUsage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetMode;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetUsage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.OutsidePagePolicy;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.UntouchedPagesRisk;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.DetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.DocumentTemplates;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.MaskSheetAutomation;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.NoAutomation;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectAutomation;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectConfig;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ReviewRule;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.UnrecognisedPagePolicy;
import ai.torlavio.solutions.torlavio.sweeper.ui.BetaTypeMark;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.FieldInView;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.NumberInput;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.NumberMarks;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.OutputNamingFields;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.DestructiveConfirmCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.NoticeCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.QuestionCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.ui.settings.MaskingSection;
import ai.torlavio.solutions.torlavio.sweeper.ui.settings.SettingsUiFactory;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.MaskSheetWords;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.NumberParser;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.ValidationResult;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.MaskSheetAutomationOutcome;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.TemplateRow;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.TemplatesAvailability;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.TemplatesStatus;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.NamingPreview;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.NamingEditor;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.DecimalValidators;

import com.torlavio.filescanner.ocr.TemplateDefinition;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import lombok.extern.slf4j.Slf4j;

/**
 * Controller for the <i>Konfiguracja projektu</i> modal: FXML wiring, modal cards and save-time validation.
 */
@Slf4j
public class ProjectConfigController {

    /**
     * A binary megabyte of 1,048,576 bytes, used in both directions. Stored bytes are divided for
     * display, so 1,572,864 bytes shows as "1". Typed megabytes are multiplied back, so "2"
     * becomes 2,097,152 bytes.
     */
    private static final long BYTES_PER_MB = 1024L * 1024L;
    /**
     * Put in place of the output path for a short moment after a copy. copyOutputPath also refuses
     * to copy while the label holds this word, so a second quick click never puts the word itself
     * on the clipboard.
     */
    private static final String COPIED = "Skopiowano";
    /**
     * Title of every notice card opened through showRefusal, whatever the refusal is about.
     */
    private static final String REFUSAL_TITLE = "Konfiguracja projektu";
    /**
     * Polish formatting gives a decimal comma: shownLevel turns 0.85 into "0,8500" and the quality
     * field shows 0.75 as "0,75".
     */
    private static final Locale PL = new Locale("pl");

    /**
     * Tooltip text on the sheet toggle row when the entitlements lack MASK_SHEET_USE.
     */
    private static final String SHEETS_NOT_LICENSED = "Licencja nie obejmuje nakładek.";

    /**
     * Refusal from automationToSave when the sheet toggle is on but the picker label does not
     * resolve to a sheet.
     */
    private static final String NO_SHEET_CHOSEN = "Włączona jest nakładka, ale żadna nie jest wybrana.";

    /** Shown on the approval card when the history limit is low. */
    private static final String LOW_HISTORY =
            "Limit historii jest niski. Po zatwierdzeniu nie można go zmienić. "
                    + "Po przekroczeniu limitu najstarsze oryginały będą trwale usuwane "
                    + "i tych plików nie będzie można już otworzyć ponownie ani poprawić.";

    /**
     * The conditions under which a file is routed to review whatever the project's rule says, named after the setting
     * labels so the user can find the same words in the form.
     */
    static final String FORCED_REVIEW_SOURCES =
            "opcja \u201e" + OutsidePagePolicy.REVIEW_WHOLE_FILE.displayName() + "\u201d, "
                    + "prostok\u0105t \u201e" + EmptyBehaviour.COVER_AND_REVIEW_WHEN_EMPTY.displayName() + "\u201d, "
                    + "strona u\u0142o\u017cona inaczej (pionowo albo poziomo), ni\u017c zak\u0142ada dopasowanie nak\u0142adki, "
                    + "lub dopasowanie nak\u0142adki, kt\u00f3re ods\u0142oni\u0142o tekst, przycinaj\u0105c prostok\u0105t na kraw\u0119dzi strony "
                    + "albo wyprowadzaj\u0105c go poza stron\u0119 "
                    + "(na stronie bez odczytanego tekstu wystarczy, \u017ce wyprowadzi\u0142o prostok\u0105t poza stron\u0119 "
                    + "albo odci\u0119\u0142o z niego pas co najmniej 1% strony)";

    /** Appended to the label of a sheet that is no longer in the catalogue. */
    private static final String REMOVED_SUFFIX = " (usuni\u0119ta z katalogu)";

    /**
     * Read at initialisation and read again at save time. The saved configuration takes its
     * protection mode, approval state, stored history values and current automation from this
     * project's config().
     */
    private final ProjectEntity project;

    /**
     * Receives the collected configuration from Save. From Approve it receives the same
     * configuration wrapped by approvedCopy.
     */
    private final Consumer<ProjectConfig> saveHandler;

    /**
     * Receives a draft of the stored configuration when the clone action is used on a closed
     * configuration.
     */
    private final Consumer<ProjectConfig> cloneHandler;

    /** Label of the project's own copy of a sheet removed from the catalogue, if any. Set by
     * {@link #initMaskSheetCard(ProjectConfig)}. */
    private String removedSheetLabel;

    /**
     * Run by the Cancel button, which reads "Wróć" once the configuration is closed.
     */
    private final Runnable cancelHandler;

    /**
     * Read once in initMaskSheetCard. Later lookups go through sheetsByLabel, not the supplier.
     */
    private final Supplier<List<MaskSheet>> listSheets;

    /**
     * Decides sheet licensing and template availability. It also supplies the extension set passed
     * to the masking and metadata cards.
     */
    private final Entitlements entitlements;

    /** Queried when the templates card is built. */
    private final Supplier<List<TemplateDefinition>> installedTemplates;

    // region FXML — fields injected by FXMLLoader by name.

    @FXML
    private Label subtitleLabel;

    /** Visible while templates are switched on. */
    @FXML
    private Label scoringTemplatesNote;

    /** The forced-review note — {@link #FORCED_REVIEW_SOURCES} lands in it at startup. */
    @FXML
    private Label forcedReviewNote;

    /**
     * Carries the not-licensed tooltip. The tooltip is put on the row because a disabled checkbox
     * receives no mouse events in JavaFX.
     */
    @FXML
    private HBox sheetToggleRow;

    /**
     * Its state alone decides whether a sheet automation is saved. A listener in
     * initSheetOrTemplates switches templates off when this is switched on.
     */
    @FXML
    private CheckBox sheetToggle;

    /**
     * This row and the nodes below it down to unrecognisedWarning are handed together to
     * DocumentTemplatesCard, which owns their behaviour.
     */
    @FXML
    private HBox templatesToggleRow;

    @FXML
    private CheckBox templatesToggle;

    @FXML
    private VBox templatesList;

    @FXML
    private VBox unrecognisedBox;

    @FXML
    private ComboBox<UnrecognisedPagePolicy> unrecognisedCombo;

    @FXML
    private Label unrecognisedWarning;

    /**
     * Shows the project's documents path joined with "output". Clicking it copies the text.
     */
    @FXML
    private Label outputPathLabel;

    /**
     * Bound, together with the suffix field and the example label, to namingForm by
     * OutputNamingFields.bind.
     */
    @FXML
    private TextField outputPrefixField;

    @FXML
    private TextField outputSuffixField;

    @FXML
    private Label outputExampleLabel;

    /**
     * Holds the offered review rules. NeverRuleConfirmation guards a choice that skips review.
     */
    @FXML
    private ComboBox<ReviewRule> reviewRuleCombo;

    /** Backdrop for the confirmation and refusal cards. */
    @FXML
    private ModalOverlay modalOverlay;

    /** The scrollable body; a refused field is scrolled into view. */
    @FXML
    private ScrollPane formScroll;

    /**
     * Saved into the auto-mark slot of the new ProjectConfig; its initial state comes from
     * autoMarkNoDetectionsDone.
     */
    @FXML
    private CheckBox autoMarkToggle;

    /** Holds the score and threshold grid built in {@link #buildThresholdSliders(ProjectConfig)}. */
    @FXML
    private VBox thresholdsBox;

    /**
     * Receives the TypeChecklist grid; the bulk select and clear buttons act on that checklist.
     */
    @FXML
    private VBox detectedTypesBox;

    @FXML
    private HBox typeBulkActions;

    /**
     * Receives the grid of DPI, quality, page size and orientation rows built in
     * buildOutputControls.
     */
    @FXML
    private VBox exportSizeBox;

    @FXML
    private CheckBox hiddenTextLayerToggle;

    @FXML
    private CheckBox bakeManualRotationToggle;

    /**
     * Shows whole megabytes. historyBytesToSave keeps the stored byte count while this text still
     * equals shownMegabytes.
     */
    @FXML
    private TextField historyMbField;

    @FXML
    private TextField historyCountField;

    /**
     * Holds labels, not sheets; sheetsByLabel maps each label back to its sheet.
     */
    @FXML
    private ComboBox<String> sheetCombo;

    @FXML
    private ComboBox<MaskSheetMode> sheetModeCombo;

    @FXML
    private ComboBox<OutsidePagePolicy> sheetOutsideCombo;

    @FXML
    private ComboBox<MaskSheetUsage> sheetUsageCombo;

    @FXML
    private CheckBox sheetRepeatToggle;

    @FXML
    private Label sheetWarningLabel;

    /**
     * Save and Approve are shown only while the configuration is editable; initApproval swaps them
     * for the closed banner and the clone button.
     */
    @FXML
    private Button saveButton;

    @FXML
    private Button approveButton;

    @FXML
    private Button cloneButton;

    @FXML
    private Button cancelButton;

    /** Shown when the configuration file was altered outside the app. Hidden otherwise. */
    @FXML
    private HBox sealBanner;

    @FXML
    private Label sealBannerLabel;

    /** Shown instead of Save/Approve once the configuration is approved and closed to editing. */
    @FXML
    private HBox closedBanner;

    @FXML
    private Label closedBannerLabel;

    /**
     * Visible only while the configuration can still be edited.
     */
    @FXML
    private Label approvalNote;

    @FXML
    private VBox maskingBox;

    @FXML
    private VBox metadataChoiceBox;

    // endregion

    // region Form state built in initialize() and read on save.

    private final Map<PiType, TextField> thresholdFields = new EnumMap<>(PiType.class);

    /**
     * Filled in buildThresholdSliders in the order of PERSONAL_TYPES. It is read in
     * currentDetection and in numberInputs; the EnumMap iterates in enum order.
     */
    private final Map<PiType, TextField> scoreFields = new EnumMap<>(PiType.class);

    /**
     * Created in buildDetectedTypes. Its selected() set becomes the enabled types on save.
     */
    private TypeChecklist projectTypes;

    /**
     * Created in initTemplatesCard. It must exist before initSheetOrTemplates and lockEveryField
     * use it.
     */
    private DocumentTemplatesCard templatesCard;

    /**
     * Created with a no-op change callback. Its naming is read only at save time, through
     * NamingPreview.
     */
    private NamingEditor namingForm;

    /**
     * apply() is called only after every save gate has passed, just before the configuration is
     * built.
     */
    private MaskingSection maskingSection;

    /** Masking characters shown in the section; merged into the stored ones on save. */
    private MaskingSettings shownCharacters;

    private MetadataChoiceCard metadataChoiceCard;

    /**
     * Ranges from 72 to 300 DPI. currentOutput rounds its value to an int.
     */
    private Slider dpiSlider;

    /**
     * Ranges from 0.3 to 1.0. currentOutput narrows its value to a float.
     */
    private Slider qualitySlider;

    /**
     * Pairs the DPI slider with a text field. commit() must run before currentOutput reads the
     * slider, or typed text that was not yet pushed would be lost.
     */
    private SliderField dpiField;

    private SliderField qualityField;

    /** The megabyte figure the field held when it was filled; an unchanged field keeps the stored bytes. */
    private String shownMegabytes;

    /** The copy count the field held when it was filled. */
    private String shownCopies;

    /** Marks the fields a refused save points at. */
    private final NumberMarks numberMarks = new NumberMarks();

    /**
     * Its value decides whether the orientation combo is enabled; SOURCE disables it.
     */
    private ComboBox<ExportPageSize> pageSizeCombo;

    private ComboBox<ExportPageOrientation> pageOrientationCombo;

    /** The picker's entries, by displayed label. */
    private final Map<String, MaskSheet> sheetsByLabel = new LinkedHashMap<>();

    /** Seeded from the constructor and consumed once, in {@link #initSealBanner()}. */
    private final boolean changedOutside;
    // endregion

    // ------------------------------------------------------------------ init

    public ProjectConfigController(ProjectEntity project,
                                   Consumer<ProjectConfig> saveHandler,
                                   Consumer<ProjectConfig> cloneHandler,
                                   Runnable cancelHandler,
                                   Supplier<List<MaskSheet>> listSheets,
                                   Entitlements entitlements,
                                   Supplier<List<TemplateDefinition>> installedTemplates,
                                   boolean changedOutside) {
        // Only stores its arguments. FXML fields are still null here and are filled before
        // initialize() runs.
        this.installedTemplates = installedTemplates;
        this.changedOutside = changedOutside;
        this.project = project;
        this.saveHandler = saveHandler;
        this.cloneHandler = cloneHandler;
        this.cancelHandler = cancelHandler;
        this.listSheets = listSheets;
        this.entitlements = entitlements;
    }

    /** Builds the form from the project's stored configuration. */
    @FXML
    private void initialize() {
        // One snapshot feeds every builder below, so all cards start from the same stored
        // configuration.
        ProjectConfig config = project.config();
        subtitleLabel.setText("Projekt \u201e" + project.name() + "\u201d");
        outputPathLabel.setText(project.documentsPath().resolve("output").toString());
        makeOutputPathCopyable();

        // The empty callback means naming edits trigger nothing until save.
        namingForm = new NamingEditor(config.outputNaming(), () -> {});
        OutputNamingFields.bind(namingForm, outputPrefixField, outputSuffixField, outputExampleLabel);
        initReviewRuleCombo(config);
        autoMarkToggle.setSelected(config.autoMarkNoDetectionsDone());
        buildThresholdSliders(config);
        buildDetectedTypes(config);
        buildMaskingSection(config);
        buildOutputControls(config);
        metadataChoiceCard = new MetadataChoiceCard(metadataChoiceBox, config, ExtensionSet.fromEntitlements(entitlements));
        // Integer division truncates, so 1,572,864 stored bytes show as "1". The shown text is
        // kept so an untouched field can later be recognised.
        shownMegabytes = Long.toString(config.historyMaxBytes() / BYTES_PER_MB);
        shownCopies = Integer.toString(config.historyMaxEntries());
        historyMbField.setText(shownMegabytes);
        historyCountField.setText(shownCopies);
        // Fills sheetsByLabel and removedSheetLabel. deletedSheetNote and automationToSave rely on
        // both.
        initMaskSheetCard(config);
        initTemplatesCard(config);
        // Must follow the sheet and template card builders, because it wires listeners between
        // sheetToggle and templatesCard.
        initSheetOrTemplates();
        // Must come after metadataChoiceCard and templatesCard exist, since lockEveryField
        // collects nodes from both.
        initApproval(config);
        initSealBanner();
    }

    private void initTemplatesCard(ProjectConfig config) {
        // Queried once. The count decides TemplatesAvailability, and the list together with the
        // stored templates builds the rows.
        List<TemplateDefinition> installed = installedTemplates.get();
        templatesCard = new DocumentTemplatesCard(
                new DocumentTemplatesCard.Nodes(
                        templatesToggleRow, templatesToggle,
                        templatesList, unrecognisedBox,
                        unrecognisedCombo, unrecognisedWarning),
                TemplatesAvailability.of(entitlements, installed.size()),
                TemplateRow.buildRows(installed, config.documentTemplates()),
                config.documentTemplates());
    }

    /**
     * The sheet and the templates cannot both be on: switching one on switches the other off.
     */
    private void initSheetOrTemplates() {
        // Acts only when a switch turns on. Turning one off leaves the other alone, so both may be
        // off, but switching either on clears the other.
        sheetToggle.selectedProperty().addListener((obs, was, is) -> {
            if (is) {
                templatesToggle.setSelected(false);
            }
        });
        templatesCard.onProperty().addListener((obs, was, is) -> {
            if (is) {
                sheetToggle.setSelected(false);
            }
        });

        // Binding managed to visible makes the hidden note take no layout space.
        scoringTemplatesNote.visibleProperty().bind(templatesCard.onProperty());
        scoringTemplatesNote.managedProperty().bind(scoringTemplatesNote.visibleProperty());

        // The text is built once here because FORCED_REVIEW_SOURCES is fixed.
        forcedReviewNote.setText(
                "Niezale\u017cnie od regu\u0142y plik trafi do przegl\u0105du, "
                        + "je\u015bli skieruje go tam nak\u0142adka albo szablony: "
                        + FORCED_REVIEW_SOURCES + ".");
        // Shown when the sheet or the templates are on, since those are the sources that can force
        // a file into review.
        forcedReviewNote.visibleProperty().bind(sheetToggle.selectedProperty().or(templatesCard.onProperty()));
        forcedReviewNote.managedProperty().bind(forcedReviewNote.visibleProperty());
    }

    /** Each rule is described below the control; a rule that skips review asks for confirmation first. */
    private void initReviewRuleCombo(ProjectConfig config) {
        // Each offered rule shows its display name, with its description below the control.
        ConfigCombos.fill(reviewRuleCombo, ReviewRule.offered(),
                ReviewRule::displayName, ReviewRule::description);
        // A stored null rule falls back to ReviewRule.defaultRule().
        ConfigCombos.selectSameVariant(reviewRuleCombo,
                config.reviewRule() == null ? ReviewRule.defaultRule() : config.reviewRule());
        // The guard takes its confirmation text from neverRuleContent for the rule being chosen.
        NeverRuleConfirmation.guard(modalOverlay, reviewRuleCombo, this::neverRuleContent);
    }

    /**
     * The card text repeats FORCED_REVIEW_SOURCES, so the exceptions read the same as the note
     * shown in the form.
     */
    private DestructiveConfirmCardController.Content neverRuleContent(ReviewRule rule) {
        return new DestructiveConfirmCardController.Content(
                "Pomin\u0105\u0107 r\u0119czny przegl\u0105d?",
                "REGU\u0141A", rule.displayName(), project.name(),
                "Pliki projektu ", " b\u0119d\u0105 anonimizowane i przekazywane na wyj\u015bcie"
                + " bez weryfikacji przez cz\u0142owieka \u2014 r\u00f3wnie\u017c te, w kt\u00f3rych"
                + " wykrycie danych osobowych jest niepewne."
                + " Wyj\u0105tkiem jest plik, kt\u00f3ry do przegl\u0105du kieruje nak\u0142adka"
                + " albo szablony: " + FORCED_REVIEW_SOURCES + ".",
                "Rozumiem, \u017ce pliki nie b\u0119d\u0105 weryfikowane",
                "Ustaw mimo to");
    }

    /**
     * What the screen becomes once {@link ProjectConfig#editable()} turns false: Save, Approve and the bulk type actions
     * give way to the closed banner and the clone action, Cancel reads "Wr\u00f3\u0107", and every field is locked.
     */
    private void initApproval(ProjectConfig config) {
        // Every setVisible below is paired with setManaged, so a hidden control also gives up its
        // layout space.
        boolean editable = config.editable();
        approvalNote.setVisible(editable);
        approvalNote.setManaged(editable);
        saveButton.setVisible(editable);
        saveButton.setManaged(editable);
        approveButton.setVisible(editable);
        approveButton.setManaged(editable);
        typeBulkActions.setVisible(editable);
        typeBulkActions.setManaged(editable);

        closedBanner.setVisible(!editable);
        closedBanner.setManaged(!editable);
        // The text is set even while editable, where the banner stays hidden.
        closedBannerLabel.setText(closedBannerText(config));

        cloneButton.setVisible(!editable);
        cloneButton.setManaged(!editable);
        // State what works now: nothing left to cancel on a closed configuration.
        cancelButton.setText(editable ? "Anuluj" : "Wr\u00f3\u0107");
        // Both classes are removed first, so exactly one of the two remains.
        cancelButton.getStyleClass().removeAll("btn-secondary", "btn-quiet");
        cancelButton.getStyleClass().add(editable ? "btn-secondary" : "btn-quiet");

        if (!editable) {
            lockEveryField();
        }
    }

    /**
     * An empty approval label drops the space, giving "Konfiguracja zatwierdzona i zamknięta do
     * edycji." followed by the fixed second sentence.
     */
    private static String closedBannerText(ProjectConfig config) {
        String made = config.approvedOnLabel();
        return "Konfiguracja zatwierdzona" + (made.isEmpty() ? "" : " " + made)
                + " i zamkni\u0119ta do edycji."
                + " Wszystkie pliki tego projektu s\u0105 przetwarzane wed\u0142ug tych ustawie\u0144.";
    }

    /**
     * Locks every control without disabling it: mouse-transparent, out of the tab order and styled as locked.
     */
    private void lockEveryField() {
        // Includes whole containers such as thresholdsBox and maskingBox. Mouse transparency on a
        // parent also covers its descendants, which is why only the boxes are listed.
        List<Node> controls = new ArrayList<>(List.of(
                sheetToggle, sheetCombo, sheetModeCombo, sheetOutsideCombo, sheetRepeatToggle, sheetUsageCombo,
                reviewRuleCombo,
                autoMarkToggle, historyMbField, historyCountField,
                thresholdsBox, detectedTypesBox,
                maskingBox, exportSizeBox, hiddenTextLayerToggle, bakeManualRotationToggle,
                metadataChoiceCard.value()));
        // The template card supplies its own nodes, so the list here does not name them one by
        // one.
        controls.addAll(templatesCard.values());
        controls.addAll(List.of(outputPrefixField, outputSuffixField));
        for (Node control : controls) {
            control.setMouseTransparent(true);
            keepOutOfTabOrder(control);
            // The controls stay enabled, so their values keep normal contrast; the style class
            // marks them as locked.
            control.getStyleClass().add("config-value-locked");
        }
    }

    /**
     * Focus traversability is set per node, so the method recurses through every child, including
     * the inner parts of combos and fields.
     */
    private static void keepOutOfTabOrder(Node node) {
        node.setFocusTraversable(false);
        if (node instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(ProjectConfigController::keepOutOfTabOrder);
        }
    }

    /** Fills the sheet picker and its options from the catalogue and the project's assignment. */
    private void initMaskSheetCard(ProjectConfig config) {
        // Clears state so the method starts from an empty picker.
        sheetsByLabel.clear();
        removedSheetLabel = null;
        List<String> labels = new ArrayList<>();
        for (MaskSheet sheet : listSheets.get()) {
            String label = MaskSheetWords.option(sheet);
            sheetsByLabel.put(label, sheet);
            labels.add(label);
        }
        // A sheet gone from the catalogue still appears, under the project's own copy.
        config.maskSheet()
                .map(MaskSheetAutomation::sheet)
                .filter(removed -> removed != null && sheetsByLabel.values()
                        .stream()
                        .noneMatch(live -> live.id().equals(removed.id())))
                .ifPresent(removed -> {
                    // The removed copy is labelled by its name plus REMOVED_SUFFIX. The label is
                    // remembered so sheetDescription, unavailableSheet and deletedSheetNote can
                    // recognise it. A null sheet, or one whose id matches a catalogue sheet, is
                    // skipped.
                    String label = removed.name() + REMOVED_SUFFIX;
                    sheetsByLabel.put(label, removed);
                    labels.add(label);
                    removedSheetLabel = label;
                });

        // Labels display as themselves. Descriptions and the unavailable mark are looked up
        // through sheetsByLabel.
        ConfigCombos.fill(sheetCombo, labels, Function.identity(), this::sheetDescription, this::unavailableSheet);

        ConfigCombos.fill(sheetModeCombo, List.of(MaskSheetMode.values()),
                MaskSheetMode::displayName, MaskSheetMode::description);

        ConfigCombos.fill(sheetOutsideCombo, List.of(OutsidePagePolicy.values()),
                OutsidePagePolicy::displayName, OutsidePagePolicy::description);

        // Fresh usage instances. A stored usage is a different object, so it is selected through
        // ConfigCombos.selectSameVariant.
        ConfigCombos.fill(sheetUsageCombo,
                List.of(new BatchUsage(), new FittedOnceUsage(null), new AssistedUsage()),
                MaskSheetUsage::displayName, MaskSheetUsage::description);

        // Without a stored assignment the form shows the defaults: SHEET_ONLY, ENGINE_DECIDES,
        // repeat off and BatchUsage.
        MaskSheetAutomation existing = config.maskSheet().orElse(null);
        sheetToggle.setSelected(existing != null);
        selectAssignedSheet(existing);
        sheetModeCombo.getSelectionModel().select(
                existing == null ? MaskSheetMode.SHEET_ONLY : existing.mode());
        sheetOutsideCombo.getSelectionModel().select(existing == null
                ? OutsidePagePolicy.ENGINE_DECIDES : existing.outsidePages());
        sheetRepeatToggle.setSelected(existing != null && existing.repeatsPagePattern());
        ConfigCombos.selectSameVariant(sheetUsageCombo,
                existing == null ? new BatchUsage() : existing.usage());

        // Listeners are attached after the initial values are set, so those selections fire
        // nothing; the explicit refresh calls at the end cover the first state.
        sheetToggle.selectedProperty().addListener((obs, was, is) -> {
            refreshSheetFields();
            refreshSheetWarning();
        });
        sheetCombo.getSelectionModel().selectedItemProperty()
                .addListener((obs, was, is) -> refreshSheetWarning());
        sheetModeCombo.getSelectionModel().selectedItemProperty()
                .addListener((obs, was, is) -> refreshSheetWarning());
        sheetOutsideCombo.getSelectionModel().selectedItemProperty()
                .addListener((obs, was, is) -> refreshSheetWarning());

        // Disabled rather than hidden, with the reason in a tooltip.
        if (!sheetsLicensed()) {
            // Disabling keeps a stored assignment visible but unchangeable; automationToSave then
            // keeps the stored automation.
            sheetToggle.setDisable(true);
            Tooltip.install(sheetToggleRow, new Tooltip(SHEETS_NOT_LICENSED));
        }
        refreshSheetFields();
        refreshSheetWarning();
    }

    private boolean sheetsLicensed() {
        return entitlements.has(Entitlement.MASK_SHEET_USE);
    }

    /**
     * Greys the sheet controls out while the sheet is off or not licensed, so their values stay readable.
     */
    private void refreshSheetFields() {
        // Example: a licensed project with the toggle off disables all five controls, and so does
        // an unlicensed one with the toggle on.
        boolean off = !sheetToggle.isSelected() || !sheetsLicensed();
        sheetCombo.setDisable(off);
        sheetModeCombo.setDisable(off);
        sheetOutsideCombo.setDisable(off);
        sheetRepeatToggle.setDisable(off);
        sheetUsageCombo.setDisable(off);
    }

    private void selectAssignedSheet(MaskSheetAutomation existing) {
        if (existing == null) {
            sheetCombo.getSelectionModel().clearSelection();
            return;
        }
        // Matching is by sheet id across every label, including the removed copy. findFirst takes
        // the earliest in insertion order, so catalogue entries come before the copy.
        Optional<String> assigned = sheetsByLabel.entrySet().stream()
                .filter(entry -> entry.getValue().id().equals(existing.sheetId()))
                .map(Map.Entry::getKey)
                .findFirst();
        // The saved id no longer resolves to a sheet in this run; the combo is left empty.
        if (assigned.isEmpty()) {
            log.warn("Project {} points at mask sheet {}, which this run has no copy of.",
                    project.id(), existing.sheetId());
        }
        assigned.ifPresentOrElse(sheetCombo.getSelectionModel()::select,
                sheetCombo.getSelectionModel()::clearSelection);
    }

    private void refreshSheetWarning() {
        // A warning appears only when the toggle is on and the label resolves to a sheet.
        // UntouchedPagesRisk.of decides from the mode and outside-page policy, and an empty result
        // hides the label.
        String warning = sheetToggle.isSelected() && selectedSheet() != null
                ? UntouchedPagesRisk.of(sheetModeCombo.getValue(), sheetOutsideCombo.getValue())
                .map(UntouchedPagesRisk::warning).orElse(null)
                : null;
        sheetWarningLabel.setText(warning == null ? "" : warning);
        sheetWarningLabel.setVisible(warning != null);
        sheetWarningLabel.setManaged(warning != null);
    }

    private MaskSheet selectedSheet() {
        // Returns null when nothing is selected or the label has no entry.
        return sheetsByLabel.get(sheetCombo.getSelectionModel().getSelectedItem());
    }

    /** Whether the entry is shown as unavailable: a removed copy or an outdated sheet. */
    private boolean unavailableSheet(String label) {
        // The removed copy is recognised by its label. A catalogue sheet is unavailable when its
        // outdated() flag is set.
        MaskSheet sheet = sheetsByLabel.get(label);
        return label.equals(removedSheetLabel) || (sheet != null && sheet.outdated());
    }

    private String sheetDescription(String label) {
        MaskSheet sheet = sheetsByLabel.get(label);
        // An unknown label gets an empty description.
        if (sheet == null) {
            return "";
        }
        String cause = "";
        // The removed-copy cause takes precedence over the outdated cause.
        if (label.equals(removedSheetLabel)) {
            cause = "Usuni\u0119ta z katalogu \u2014 ten projekt pracuje na w\u0142asnej kopii i przetwarza pliki dalej. ";
        } else if (sheet.outdated()) {
            cause = "Nak\u0142adka zapisana w wersji 2.0.0 \u2014 w tej wersji programu "
                    + "mo\u017cna j\u0105 ju\u017c tylko usun\u0105\u0107. ";
        }
        // The cause prefix is kept in both branches, whether or not the sheet has its own
        // description.
        if (!sheet.description().isBlank()) {
            return cause + sheet.description();
        }
        // Without a description, the rectangle count and, when known, the creation date.
        String created = sheet.createdAt() == null ? "" : " · utworzona " + sheet.createdLabel();
        return cause + "Prostokątów: " + sheet.rects().size() + created;
    }

    /** Thresholds as currently typed. */
    private Map<PiType, Double> currentThresholds() {
        EnumMap<PiType, Double> out = new EnumMap<>(PiType.class);
        // An unparsable text here would depend on what parseDecimal returns. On the save path
        // refusesNumbers runs first, so every field has already been accepted by FRACTION_VALIDATOR.
        thresholdFields.forEach((type, field) -> out.put(type, DecimalValidators.parseDouble(field.getText())));
        return out;
    }

    /** Clicking the output path copies it and briefly shows {@link #COPIED} in its place. */
    private void makeOutputPathCopyable() {
        outputPathLabel.setCursor(Cursor.HAND);
        outputPathLabel.setTooltip(new Tooltip("Kliknij, aby skopiowa\u0107 \u015bcie\u017ck\u0119"));
        // Any mouse click on the label triggers the copy.
        outputPathLabel.setOnMouseClicked(click ->
                copyOutputPath());
    }

    private void copyOutputPath() {
        String path = outputPathLabel.getText();
        // A blank path has nothing to copy. The COPIED check stops a click during the revert
        // window from copying the placeholder word.
        if (path == null || path.isBlank() || COPIED.equals(path)) {
            return;
        }
        ClipboardContent clipboard = new ClipboardContent();
        clipboard.putString(path);
        Clipboard.getSystemClipboard().setContent(clipboard);

        outputPathLabel.setText(COPIED);
        // The original path is captured before the swap and restored after 1.2 seconds. Each
        // accepted click starts its own transition.
        PauseTransition revert = new PauseTransition(Duration.seconds(1.2));
        revert.setOnFinished(done -> outputPathLabel.setText(path));
        revert.play();
    }

    private void warn(String message) {
        // A refusal with nothing to run after it is dismissed.
        showRefusal(message, () -> {});
    }

    /** Shows a notice card; {@code onClosed} runs once it is dismissed. */
    private void showRefusal(String message, Runnable onClosed) {
        // The card's close action hides the overlay, and the overlay then runs onClosed; refuse
        // uses this to focus the offending field.
        modalOverlay.showUntilClosed(NoticeCardController.load(REFUSAL_TITLE, message, modalOverlay::hide),
                onClosed);
    }

    // ---------------------------------------------------------- threshold rows

    /**
     * One row per personal data type: its name, its weight and its threshold.
     */
    private void buildThresholdSliders(ProjectConfig config) {
        // Initial scores and thresholds come from the stored detection settings.
        DetectionSettings detection = config.detection();

        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(8);
        // Captions take row 0, so data rows start at 1.
        grid.add(columnCaption("Typ danych"), 0, 0);
        grid.add(columnCaption("Waga \u2014 czy si\u0119 pojawi"), 1, 0);
        grid.add(columnCaption("Pr\u00f3g \u2014 czy zaznaczone"), 2, 0);

        int gridRow = 1;
        // PERSONAL_TYPES fixes the row order. numberInputs walks the same list, so every field
        // built here gets a validator.
        for (PiType type : RuntimeDetectionSettings.PERSONAL_TYPES) {
            Label name = new Label(PiTypeLabels.labelOf(type));
            name.getStyleClass().add("config-threshold-name");
            BetaTypeMark.markIfBeta(name, type);
            name.setMinWidth(130);

            // The score goes in the weight column and the threshold in the threshold column; both
            // fields are kept by type for save.
            TextField score = valueField(detection.score(type));
            TextField threshold = valueField(detection.threshold(type));
            grid.addRow(gridRow++, name, score, threshold);

            scoreFields.put(type, score);
            thresholdFields.put(type, threshold);
        }

        thresholdsBox.getChildren().add(grid);
    }

    /** A narrow decimal field showing the value to four decimals. */
    private static TextField valueField(double confidence) {
        TextField field = new TextField(shownLevel(confidence));
        field.getStyleClass().add("config-input");
        field.setPrefWidth(80);
        return field;
    }

    /** Four decimals, in Polish notation. */
    static String shownLevel(double confidence) {
        // Example: 0.85 becomes "0,8500" and 1.0 becomes "1,0000".
        return String.format(PL, "%.4f", confidence);
    }

    // ------------------------------------------------------------ detected types

    private void buildDetectedTypes(ProjectConfig config) {
        // When the stored detection does not decide types, the default enabled set is preselected
        // instead.
        Set<PiType> enabled = config.detection().decidesTypes()
                ? config.detection().types()
                : RuntimeDetectionSettings.defaultEnabledTypes();
        // The applicable types are offered, and those in the chosen set start ticked.
        projectTypes = new TypeChecklist(RuntimeDetectionSettings.applicableTypes(), enabled);
        detectedTypesBox.getChildren().add(projectTypes.grid());
    }

    @FXML
    private void onSelectAllTypes() {
        // Acts on the checklist only; nothing is stored until save.
        projectTypes.setAll(true);
    }

    @FXML
    private void onClearAllTypes() {
        projectTypes.setAll(false);
    }

    // ----------------------------------------------------------------- masking

    private void buildMaskingSection(ProjectConfig config) {
        // The section edits this settings object. On save it is merged into the stored characters
        // through with().
        shownCharacters = config.maskCharacters().toSettings();
        maskingSection = new MaskingSection(shownCharacters, ExtensionSet.fromEntitlements(entitlements), () -> {});
        maskingBox.getChildren().add(maskingSection.getFieldsGrid());
        maskingSection.removeWayBack();
    }

    // ------------------------------------------------------------ output controls

    private void buildOutputControls(ProjectConfig config) {
        OutputSettings output = config.output();
        hiddenTextLayerToggle.setSelected(output.hiddenTextLayer());
        bakeManualRotationToggle.setSelected(output.bakeManualRotation());
        // Initial values come from the stored PDF quality.
        dpiSlider = new Slider(72, 300, output.pdfQuality().dpi());
        qualitySlider = new Slider(0.3f, 1.0, output.pdfQuality().jpegQuality());

        pageSizeCombo = new ComboBox<>();
        pageSizeCombo.getStyleClass().add("config-combo");
        ConfigCombos.fill(pageSizeCombo, List.of(ExportPageSize.values()),
                ExportPageSize::displayName, ExportPageSize::description);
        pageSizeCombo.getSelectionModel().select(output.pageSize());
        pageSizeCombo.setPrefWidth(360);
        SettingsUiFactory.centreSelectedValue(pageSizeCombo, ExportPageSize::displayName);

        pageOrientationCombo = new ComboBox<>();
        pageOrientationCombo.getStyleClass().add("config-combo");
        ConfigCombos.fill(pageOrientationCombo, List.of(ExportPageOrientation.values()),
                ExportPageOrientation::displayName, ExportPageOrientation::description);
        pageOrientationCombo.getSelectionModel().select(output.pageOrientation());
        pageOrientationCombo.setPrefWidth(360);
        SettingsUiFactory.centreSelectedValue(pageOrientationCombo, ExportPageOrientation::displayName);

        // Orientation has no effect when the source page size is kept.
        pageOrientationCombo.setDisable(pageSizeCombo.getValue() == ExportPageSize.SOURCE);
        pageSizeCombo.valueProperty().addListener(
                (obs, was, is) -> pageOrientationCombo.setDisable(is == ExportPageSize.SOURCE));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);

        // Example: DPI 149.6 shows as "150", and quality 0.754 shows as "0,75".
        dpiField = new SliderField(dpiSlider, DecimalValidators.DPI_VALIDATOR,
                value -> Integer.toString((int) Math.round(value)));
        qualityField = new SliderField(qualitySlider, DecimalValidators.QUALITY_VALIDATOR,
                value -> String.format(PL, "%.2f", value));

        // Each row pairs a label with a control: DPI and quality with their slider and text field,
        // page size and orientation with a combo.
        grid.addRow(0, fieldLabel("Rozdzielczo\u015b\u0107 (DPI)"), dpiSlider, dpiField.field());
        grid.addRow(1, fieldLabel("Jako\u015b\u0107 obrazu"), qualitySlider, qualityField.field());
        grid.addRow(2, fieldLabel("Rozmiar strony"), pageSizeCombo);
        grid.addRow(3, fieldLabel("Orientacja"), pageOrientationCombo);
        exportSizeBox.getChildren().add(grid);
    }

    private static Slider valueSlider(double value) {
        Slider slider = new Slider(0, 1, value);
        slider.setBlockIncrement(0.05);
        slider.setMajorTickUnit(0.25);
        HBox.setHgrow(slider, Priority.ALWAYS);
        GridPane.setHgrow(slider, Priority.ALWAYS);
        return slider;
    }

    private static Label columnCaption(String text) {
        Label caption = new Label(text);
        caption.getStyleClass().add("config-field-label");
        return caption;
    }

    private static Label fieldLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("config-threshold-name");
        label.setMinWidth(130);
        label.setAlignment(Pos.CENTER_LEFT);
        return label;
    }

    // ---------------------------------------------------------------- collect

    private DetectionSettings currentDetection() {
        // Scores and thresholds are parsed from the text. On the save path those texts have
        // already passed FRACTION_VALIDATOR.
        Set<PiType> enabled = projectTypes.selected();
        EnumMap<PiType, Double> scores = new EnumMap<>(PiType.class);
        scoreFields.forEach((type, field) -> scores.put(type, DecimalValidators.parseDouble(field.getText())));
        return DetectionSettings.detecting(enabled, scores, currentThresholds());
    }

    private OutputSettings currentOutput() {
        // Reads the slider values after saveWith has committed the fields. DPI is rounded to a
        // whole number and quality narrowed to a float.
        return new OutputSettings(
                hiddenTextLayerToggle.isSelected(),
                new PdfQuality((int) Math.round(dpiSlider.getValue()), (float) qualitySlider.getValue()),
                pageSizeCombo.getValue(),
                pageOrientationCombo.getValue(),
                bakeManualRotationToggle.isSelected());
    }

    // region Approval + destructive-confirm flow

    @FXML
    private void onSave() {
        // Starts unconfirmed. A risk question re-enters saveWith with confirmed set and the same
        // handler.
        saveWith(false, saveHandler);
    }

    @FXML
    private void onApprove() {
        // The numbers and the naming are checked before the card opens, so a refused form never
        // reaches approval; saveWith checks them again after confirmation.
        if (refusesNumbers() || namingToSave() == null) {
            return;
        }
        DestructiveConfirmCardController.Content content =
                new DestructiveConfirmCardController.Content(
                        "Zatwierdzi\u0107 konfiguracj\u0119?",
                        null, null, project.name(),
                        "Ustawie\u0144 projektu ",
                        " nie b\u0119dzie ju\u017c mo\u017cna zmieni\u0107 \u2014 ani teraz, ani p\u00f3\u017aniej."
                                + " Wszystkie pliki anonimizowane w tym projekcie zostan\u0105"
                                + " edytowane zgodnie z zapisanymi ustawieniami."
                                + " Ch\u0119\u0107 zastosowania innych ustawie\u0144"
                                + " wymaga stworzenia nowego projektu.",
                        "Rozumiem, \u017ce tej konfiguracji nie da si\u0119 ju\u017c edytowa\u0107",
                        "Zatwierd\u017a");
        // Zero, one or two warnings go on the card, depending on the sheet and the history limits.
        List<Node> notes = new ArrayList<>();
        deletedSheetNote().ifPresent(notes::add);
        lowHistoryNote().ifPresent(notes::add);
        modalOverlay.show(DestructiveConfirmCardController.load(
                content, notes,
                () -> {
                    // The card is hidden first so a risk or refusal card from saveWith can open on
                    // the overlay. Instant.now() is taken only when the configuration is finally
                    // committed, and a risk re-entry keeps this same approving consumer.
                    modalOverlay.hide();
                    saveWith(false, config -> saveHandler.accept(config.approvedCopy(Instant.now())));
                },
                modalOverlay::hide));
    }

    // endregion

    /** Warns when the project's settings file was changed outside the app. */
    private void initSealBanner() {
        // Hidden and unmanaged unless the constructor flag is set.
        sealBanner.setVisible(changedOutside);
        sealBanner.setManaged(changedOutside);
        if (changedOutside) {
            sealBannerLabel.setText("Plik ustawie\u0144 tego projektu zosta\u0142 zmieniony poza aplikacj\u0105.");
        }
    }

    /** A note for the approval card when the chosen sheet survives only as the project's own copy. */
    private Optional<Label> deletedSheetNote() {
        // Applies only when the picker shows the removed copy's label and it resolves to a sheet.
        MaskSheet chosen = selectedSheet();
        return chosen != null && removedSheetLabel != null
                && removedSheetLabel.equals(sheetCombo.getValue())
                ? Optional.of(cardNote("Nak\u0142adka \u201e" + chosen.name() + "\u201d zosta\u0142a"
                + " usuni\u0119ta z katalogu. Ten projekt pracuje na w\u0142asnej"
                + " kopii i b\u0119dzie zakrywa\u0142 pliki dok\u0142adnie"
                + " tak jak dot\u0105d \u2014 ale po zatwierdzeniu nie da si\u0119"
                + " ju\u017c wskaza\u0107 innej, a tej nie da si\u0119 odtworzy\u0107 na li\u015bcie"
                + " nak\u0142adek."))
                : Optional.empty();
    }

    private Optional<Label> lowHistoryNote() {
        // Low means fewer than 100 copies or less than 2 GiB.
        ProjectConfig config = project.config();
        // The limits are read from the fields as they would be saved. Example: 100 copies and 2048
        // MB pass, while 99 copies or 2047 MB add the note.
        return historyEntriesToSave(config) >= 100 && historyBytesToSave(config) >= 2147483648L
                ? Optional.empty()
                : Optional.of(cardNote(LOW_HISTORY));
    }

    private static Label cardNote(String sentence) {
        // Wraps inside the card's width.
        Label note = new Label(sentence);
        note.getStyleClass().add("config-card-warning");
        note.setWrapText(true);
        note.setMaxWidth(Double.MAX_VALUE);
        return note;
    }

    @FXML
    private void onCloneToNewProject() {
        // Clones the stored configuration, not the form's unsaved edits.
        cloneHandler.accept(project.config().asDraft());
    }

    /**
     * The order matters: numbers first, then the slider commit, naming, automation and templates.
     * Any gate returning null stops before anything is applied or committed.
     */
    private void saveWith(boolean confirmed, Consumer<ProjectConfig> onCommit) {
        // Number fields are checked before anything is collected.
        if (refusesNumbers()) {
            return;
        }
        // Commits what the slider fields show.
        dpiField.commit();
        // The slider values must be final before currentOutput reads them.
        qualityField.commit();

        OutputNaming outputNaming = namingToSave();
        if (outputNaming == null) {
            return;
        }
        // The stored configuration supplies the values this form does not edit.
        ProjectConfig current = project.config();
        ProjectAutomation automation = automationToSave(current, confirmed, onCommit);
        if (automation == null) {
            return; // a card is on screen, or the refusal was already explained — either way, nothing committed
        }
        DocumentTemplates templates = templatesToSave(confirmed, onCommit);
        if (templates == null) {
            return; // a card is on screen, or the refusal was already explained — either way, nothing committed
        }
        DetectionSettings detection = currentDetection();
        // Runs only after every gate has passed, so a refused or pending save leaves the masking
        // settings unapplied.
        maskingSection.apply();

        // Approval state and time are copied from the stored config, so Save never changes
        // approval; only the consumer built in onApprove does.
        onCommit.accept(new ProjectConfig(
                current.protectionMode(), ruleToSave(current), detection, 15,
                historyBytesToSave(current), historyEntriesToSave(current),
                autoMarkToggle.isSelected(), automation, current.approved(), current.approvedAt(),
                currentOutput(), templates, outputNaming, current.maskCharacters().with(shownCharacters),
                metadataChoiceCard.chosen()));
    }

    // ---------------------------------------------------------- save: field conversion

    private boolean refusesNumbers() {
        // Only the first refusal is acted on, and refuse shows its message.
        Optional<ValidationResult<NumberInput>> refusal = NumberInput.check(numberInputs());
        refusal.ifPresent(this::refuse);
        return refusal.isPresent();
    }

    private List<NumberInput> numberInputs() {
        // The DPI and quality inputs come from their slider fields with those fields' validators.
        List<NumberInput> inputs = new ArrayList<>(List.of(
                dpiField.input(),
                qualityField.input()));
        for (PiType type : RuntimeDetectionSettings.PERSONAL_TYPES) {
            // Score and threshold are checked by the same fraction validator.
            inputs.add(new NumberInput(scoreFields.get(type), DecimalValidators.FRACTION_VALIDATOR));
            inputs.add(new NumberInput(thresholdFields.get(type), DecimalValidators.FRACTION_VALIDATOR));
        }
        // Each history validator is built from the figure shown at startup.
        inputs.add(new NumberInput(historyMbField, DecimalValidators.SIZE_VALIDATOR.parse(shownMegabytes)));
        inputs.add(new NumberInput(historyCountField, DecimalValidators.COPIES_VALIDATOR.parse(shownCopies)));
        return inputs;
    }

    private void refuse(ValidationResult<NumberInput> refusal) {
        // Every refused field is marked, and the first one is scrolled to and gets focus once the
        // notice closes.
        TextField field = refusal.first().field();
        numberMarks.mark(NumberInput.fields(refusal));
        FieldInView.bring(formScroll, field);
        showRefusal(refusal.message(),
                field::requestFocus);
    }

    /**
     * A field that has not been touched yields the project's own bytes rather than re-rounding them down to megabytes.
     */
    private long historyBytesToSave(ProjectConfig current) {
        // Comparison is by exact text, so "010" counts as touched even when it equals "10".
        // Example: 1,572,864 bytes shown as "1" stays 1,572,864 if untouched, and typing "2" saves
        // 2,097,152.
        String text = historyMbField.getText();
        return text.equals(shownMegabytes)
                ? current.historyMaxBytes()
                : NumberParser.parseWhole(text).orElseThrow() * BYTES_PER_MB;
    }

    /** An untouched field keeps the stored count. */
    private int historyEntriesToSave(ProjectConfig current) {
        String text = historyCountField.getText();
        // As with the byte limit, only changed text is parsed.
        return text.equals(shownCopies)
                ? current.historyMaxEntries()
                : (int) NumberParser.parseWhole(text).orElseThrow();
    }

    /** The naming to save, or {@code null} after explaining why it cannot be saved. */
    private OutputNaming namingToSave() {
        // An OkPreview gives the naming and a FailedPreview shows its reason. Any other preview
        // returns null without a card.
        NamingPreview preview = NamingPreview.preview(namingForm.naming());
        if (preview instanceof NamingPreview.OkPreview fine) {
            return fine.naming();
        } else if (preview instanceof NamingPreview.FailedPreview failed) {
            warn(failed.reason());
        }
        return null;
    }

    private ReviewRule ruleToSave(ProjectConfig current) {
        // With nothing selected, the stored rule is kept.
        ReviewRule chosen = reviewRuleCombo.getValue();
        return chosen == null ? current.reviewRule() : chosen;
    }

    /** {@code null} means a card is on screen or a refusal was shown; nothing is saved. */
    private DocumentTemplates templatesToSave(boolean confirmed,
                                              Consumer<ProjectConfig> onCommit) {
        // With confirmed set, the classification can accept a risk that the user has already
        // approved.
        TemplatesStatus status = TemplatesStatus.classify(templatesCard.current(), confirmed);
        if (status instanceof TemplatesStatus.ActiveTemplates active) {
            return active.templates();
        }
        if (status instanceof TemplatesStatus.UntouchedRisk risk) {
            // The question card re-runs the whole saveWith with confirmed set, so this pass
            // commits nothing.
            confirmRiskyAssignment(risk.risk(), onCommit);
            return null;
        }
        // The remaining status means templates are on but none is ticked.
        warn("W\u0142\u0105czone s\u0105 szablony dokument\u00f3w,"
                + " ale \u017caden nie jest zaznaczony.");
        return null;
    }

    /** {@code null} means a card is on screen or a refusal was shown; nothing is saved. */
    private ProjectAutomation automationToSave(
            ProjectConfig current, boolean confirmed,
            Consumer<ProjectConfig> onCommit) {
        // With the toggle off, NoAutomation is saved whatever the licence says.
        if (!sheetToggle.isSelected()) {
            return new NoAutomation();
        }
        // Unlicensed with the toggle on can only be a stored assignment, because the toggle is
        // disabled, and it is kept unchanged.
        if (!sheetsLicensed()) {
            return current.automation();
        }
        MaskSheet picked = selectedSheet();
        if (picked == null) {
            warn(NO_SHEET_CHOSEN);
            return null;
        }
        // The resolution sees every offered sheet, including a removed copy, along with the form's
        // choices and the confirmed flag.
        var outcome = MaskSheetAutomationOutcome.resolve(
                offeredSheets(), picked.id(),
                sheetModeCombo.getValue(), sheetOutsideCombo.getValue(),
                sheetRepeatToggle.isSelected(), usageToSave(current, picked.id()),
                entitlements, confirmed);
        if (outcome instanceof MaskSheetAutomationOutcome.Resolved resolved) {
            return resolved.automation();
        }
        if (outcome instanceof MaskSheetAutomationOutcome.RiskyResolved risky) {
            confirmRiskyAssignment(risky.risk(), onCommit);
            return null;
        }
        if (outcome instanceof MaskSheetAutomationOutcome.MissingSheet missing) {
            warn("Nak\u0142adka wybrana dla tego projektu ju\u017c nie istnieje"
                    + " (" + missing.sheetId() + ").");
            return null;
        }
        // The only outcome left is a licensing refusal.
        warn("Ta licencja nie pozwala nada\u0107 nak\u0142adki projektowi.");
        return null;
    }

    private List<MaskSheet> offeredSheets() {
        // Catalogue sheets come in insertion order, followed by the removed copy if there is one.
        return List.copyOf(sheetsByLabel.values());
    }

    private MaskSheetUsage usageToSave(ProjectConfig current, String sheetId) {
        // With a stored assignment, its keepAim combines the form's usage with the picked id;
        // otherwise the form's usage is used as it is.
        MaskSheetUsage form = sheetUsageCombo.getValue();
        return current.maskSheet()
                .map(existing -> existing.keepAim(form, sheetId))
                .orElse(form);
    }

    /** Asks before saving an assignment that may leave pages untouched; saving again once confirmed. */
    private void confirmRiskyAssignment(UntouchedPagesRisk risk, Consumer<ProjectConfig> onCommit) {
        QuestionCardController.Content content = new QuestionCardController.Content(risk.questionTitle(),
                risk.question(), "Zapisz mimo to", "Anuluj", true);
        // Confirmation re-enters saveWith with confirmed set and the same consumer. The flag
        // reaches both the sheet and the template checks.
        QuestionCardController.confirm(modalOverlay, content, () -> saveWith(true, onCommit));
    }

    @FXML
    private void onCancel() {
        // Closing or navigating away is left entirely to the handler.
        cancelHandler.run();
    }

}
