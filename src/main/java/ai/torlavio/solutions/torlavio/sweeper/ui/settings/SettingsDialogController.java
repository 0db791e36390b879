package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.FieldInView;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.NumberInput;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.NumberMarks;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.ui.settings.SettingsStatusLine.Kind;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.ValidationResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.Setter;

/// Controller of the settings dialog shown inside a [ModalOverlay]. It builds one
/// [SettingsSection] per nav item, shows one section at a time, and applies or reverts
/// the edits of all sections at once.
///
/// Apply first checks the number inputs ([#refusesNumbers]) and the output file naming
/// ([#refusesFileNaming]); with a history host it then goes through [HistoryApplyFlow].
/// A `null` [HistorySettingsHost] leaves the history section out.
public class SettingsDialogController {
    private static final String ACTIVE_NAV = "settings-nav-item-active";
    private static final String SETTINGS_NOT_SAVED = "Nie udało się zapisać ustawień. Zmiany działają tylko w tym edytorze, do jego zamknięcia.";
    private static final String CAPS_NOT_SAVED = "Nie udało się zapisać limitów historii — pozostałe ustawienia zapisano.";

    private final ExportSettings appSettings;
    private final MaskingSettings maskFormatSettings;
    private final BooleanSupplier persist;
    /// Whether the last write of the settings failed; passed in by the opener of the dialog.
    private final BooleanProperty settingsNotSaved;
    private final RuntimeDetectionSettings anonymizationSettings;
    private final Entitlements entitlements;
    private final HistorySettingsHost historySettings;
    private final ModalOverlay overlay;

    @FXML private HBox typesNav;
    @FXML private HBox scoringNav;
    @FXML private HBox performanceNav;
    @FXML private HBox maskingNav;
    @FXML private HBox otherNav;
    @FXML private HBox historyNav;
    @FXML private ScrollPane scroll;
    @FXML private StackPane content;
    @FXML private VBox footerArea;
    @FXML private HBox footer;
    @FXML private Label status;
    @FXML private Button applyBtn;
    @FXML private Button revertBtn;
    @FXML private Label pageTitle;
    @Setter private Runnable onClose = () -> {};
    private SettingsSection shown;
    private final Map<SettingsSection, HBox> sections = new LinkedHashMap<>();
    private SettingsStatusLine statusLine;
    private TextField refusedField;
    /// Marks the number inputs refused on apply.
    private final NumberMarks numberMarks = new NumberMarks();
    private TypesSection typesSection;
    private OtherSection otherSection;
    /// Present only when a [HistorySettingsHost] was supplied.
    private HistorySection historySection;

    public SettingsDialogController(ExportSettings appSettings, MaskingSettings maskFormatSettings, BooleanSupplier persist, BooleanProperty settingsNotSaved, RuntimeDetectionSettings anonymizationSettings, Entitlements entitlements, HistorySettingsHost historySettings, ModalOverlay overlay) {
        this.appSettings = appSettings;
        this.maskFormatSettings = maskFormatSettings;
        this.persist = persist;
        this.settingsNotSaved = settingsNotSaved;
        this.anonymizationSettings = anonymizationSettings;
        this.entitlements = entitlements;
        this.historySettings = historySettings;
        this.overlay = overlay;
    }

    /// Builds the sections, wires their nav items and opens on the types section.
    @FXML private void initialize() {
        statusLine = new SettingsStatusLine(status);
        FooterStatusPlacement.follow(footerArea, footer, status);
        typesSection = new TypesSection(anonymizationSettings, this::markDirty);
        otherSection = new OtherSection(appSettings, this::markDirty);
        var allowed = ExtensionSet.fromEntitlements(entitlements);
        this.sections.put(typesSection, typesNav);
        this.sections.put(new ScoringSection(anonymizationSettings, this::markDirty), scoringNav);
        this.sections.put(new PerfSection(appSettings, this::markDirty), performanceNav);
        this.sections.put(new MaskingSection(maskFormatSettings, allowed, this::markDirty), maskingNav);
        this.sections.put(otherSection, otherNav);
        if (this.historySettings != null) {
            this.historySection = new HistorySection(this.historySettings, appSettings, this.overlay, this::markDirty);
            this.sections.put(this.historySection, historyNav);
            // The history nav is visible and managed only when a host exists.
            historyNav.setVisible(true);
            historyNav.setManaged(true);
        }
        // Without allowed extensions the masking page cannot be opened from its nav item.
        maskingNav.setDisable(allowed.extensions().isEmpty());
        this.sections.forEach((section, nav) -> {
            content.getChildren().add(section.getPane());
            opensOnClickAndKey(nav, section);
        });
        showOnly(typesSection);
        // Nothing to apply or revert yet.
        applyBtn.setDisable(true);
        revertBtn.setDisable(true);
        // A failed earlier write is reported right away.
        if (settingsNotSaved.get()) markDirty();
    }

    /// Opens the section on a click on its nav item or on Enter/Space.
    private void opensOnClickAndKey(HBox nav, SettingsSection section) {
        nav.setOnMouseClicked(event -> showOnly(section));
        nav.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.SPACE) {
                showOnly(section);
                event.consume();
            }
        });
    }

    @FXML private void onClose() {
        onClose.run();
    }

    /// Puts keyboard focus on the nav item of the open section.
    void focusOpenSection() {
        // Assumes initialize has run, because shown is null until then.
        sections.get(shown).requestFocus();
    }

    @FXML private void onApply() {
        // The number check runs first; the file naming check is only reached when all numbers
        // pass.
        if (refusesNumbers() || refusesFileNaming()) return;
        if (historySection == null) {
            applyAll();
            return;
        }
        // History changes may need confirmation, see HistoryApplyFlow.
        historyApplyFlow().run();
    }

    /// Applies all sections and saves the settings; returns `false` only when the history
    /// caps could not be saved.
    private boolean applyAll() {
        // Every section writes its values before the single save, so one persist call covers all
        // of them.
        sections.keySet().forEach(SettingsSection::apply);
        // A false result from persist flags the write as failed, and that flag outlives the dialog
        // through the shared property.
        settingsNotSaved.set(!persist.getAsBoolean());
        // Saving the settings fails or the history caps fail: the dialog stays dirty so Apply can
        // be retried, and the status line reports the failure.
        if (settingsNotSaved.get() || capsNotSaved()) {
            markDirty();
            // Returns false only when the caps failed; a failed settings write alone still counts
            // as applied.
            return !capsNotSaved();
        }
        markClean("Zapisano zmiany.", Kind.OK);
        return true;
    }

    /// Checks the number inputs of all sections; shows the first refusal and returns true if there is one.
    private boolean refusesNumbers() {
        // All sections are checked in nav order, so a refusal points to the first section that
        // holds a refused input.
        Optional<ValidationResult<NumberInput>> refusal = NumberInput.check(sections.keySet().stream()
                .flatMap(section -> section.numberInputs().stream()).toList());
        refusal.ifPresent(this::refuse);
        return refusal.isPresent();
    }

    /// Opens the section of the refused input, brings the field into view, focuses it and
    /// marks the refused fields.
    private void refuse(ValidationResult<NumberInput> refusal) {
        TextField field = refusal.first().field();
        showOnly(sectionHolding(refusal.first()));
        FieldInView.bring(scroll, field);
        field.requestFocus();
        // The text field mark left by a naming refusal is removed so that only number marks stay.
        clearRefusedField();
        numberMarks.mark(NumberInput.fields(refusal));
        statusLine.show(refusal.message(), Kind.ERROR);
    }

    private SettingsSection sectionHolding(NumberInput input) {
        return sections.keySet().stream()
                .filter(section -> section.numberInputs().stream()
                        .anyMatch(own -> own.field() == input.field()))
                .findFirst()
                .orElseThrow();
    }

    /// Refuses apply when the output file naming has a fault and marks the faulty field.
    private boolean refusesFileNaming() {
        Optional<OutputNaming.Fault> fault = otherSection.namingFault();
        fault.ifPresent(found -> refuse(otherSection, found.message(), otherSection.namingField(found.part())));
        return fault.isPresent();
    }

    private void refuse(SettingsSection section, String message, TextField field) {
        showOnly(section);
        statusLine.show(message, Kind.ERROR);
        // Only one naming field is marked at a time; the earlier one is unmarked first.
        clearRefusedField();
        refusedField = field;
        field.getStyleClass().add("settings-input-error");
    }

    private HistoryApplyFlow historyApplyFlow() {
        // A new flow is built on each Apply, so it holds no state between clicks.
        return new HistoryApplyFlow(historySection::plan, historySection::switchPlan, new HistoryApplyFlow.Surface() {
            @Override public boolean refusesNumbers() { return SettingsDialogController.this.refusesNumbers(); }
            @Override public void say(String message) { statusLine.show(message, Kind.WARNING); }
            @Override public boolean saveAll() { return SettingsDialogController.this.applyAll(); }
            @Override public void askSwitchOff(List<ArchiveEntry> entries, Runnable keepAndSwitch, BooleanSupplier clearAndSwitch) {
                historySettings.askSwitchOff(overlay, entries, keepAndSwitch, clearAndSwitch);
            }
            @Override public void askNewCaps(List<ArchiveEntry> excess, Runnable onConfirmed) {
                historySettings.askNewCaps(overlay, excess, onConfirmed);
            }
            @Override public void trimToCaps() { historySettings.trimToCaps(); }
        });
    }

    @FXML private void onRevert() {
        // A revert drops the failed save flag, because the shown values go back to the stored
        // settings.
        settingsNotSaved.set(false);
        sections.keySet().forEach(SettingsSection::revert);
        markClean("Przywrócono wartości.", Kind.PLAIN);
    }

    private void showOnly(SettingsSection target) {
        shown = target;
        sections.forEach((section, nav) -> {
            var isTarget = section == target;
            section.getPane().setVisible(isTarget);
            section.getPane().setManaged(isTarget);
            // The class is removed from every nav before being added back to the target, so it is
            // never applied twice.
            nav.getStyleClass().remove(ACTIVE_NAV);
            if (isTarget) {
                nav.getStyleClass().add(ACTIVE_NAV);
                // The page title is the text of the nav item.
                pageTitle.setText(((Label) nav.lookup(".settings-nav-text")).getText());
            }
        });
        // Each page opens scrolled to the top.
        scroll.setVvalue(0);
    }

    /// Enables Apply and Revert; the status keeps reporting a failed save.
    private void markDirty() {
        applyBtn.setDisable(false);
        revertBtn.setDisable(false);
        // Any edit drops the naming refusal mark; number marks stay until the next apply or
        // revert.
        clearRefusedField();
        // A failed settings save takes precedence over a failed caps save in the status line.
        if (settingsNotSaved.get()) {
            statusLine.show(SETTINGS_NOT_SAVED, Kind.ERROR);
        } else if (capsNotSaved()) {
            statusLine.show(CAPS_NOT_SAVED, Kind.WARNING);
        } else {
            statusLine.clear();
        }
    }

    /// Whether saving the history caps failed; `false` without a history section.
    private boolean capsNotSaved() {
        return historySection != null && historySection.saveFailed();
    }

    /// Disables Apply and Revert, clears the marks and shows the outcome.
    private void markClean(String message, Kind kind) {
        applyBtn.setDisable(true);
        revertBtn.setDisable(true);
        clearRefusedField();
        numberMarks.clear();
        statusLine.show(message, kind);
    }

    /// Removes the error mark from the field refused last.
    private void clearRefusedField() {
        if (refusedField == null) return;
        refusedField.getStyleClass().remove("settings-input-error");
        refusedField = null;
    }
}
