/*
 * Builds the "other" export settings section and binds its loaded controls to an ExportSettings
 * instance: output naming, two switches, DPI and JPEG quality sliders, and page size and
 * orientation combos. The constructor loads the pane first, then wire() seeds every control from
 * the settings, attaches markDirty listeners and sets up reset buttons whose targets come from a
 * separate default ExportSettings. apply() copies the controls into appSettings and revert()
 * copies appSettings back into the controls. Orientation and its reset button follow the page size
 * and are disabled while it is SOURCE.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageOrientation;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageSize;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.PdfQuality;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.DescribedOptionCell;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.OutputNamingFields;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.NamingEditor;

import java.util.Optional;
import java.util.function.DoubleFunction;
import java.util.function.Function;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

final class OtherSection implements SettingsSection {

    /** Shipped defaults. */
    private static final ExportSettings DEFAULTS = new ExportSettings();

    private final ExportSettings appSettings;
    private final VBox pane;
    /**
     * Assigned in wire(), so it is null until the constructor has finished.
     */
    private NamingEditor namingForm;

    @FXML private TextField prefixField;
    @FXML private TextField suffixField;
    @FXML private Label exampleLabel;
    @FXML private CheckBox hiddenTextSwitch;
    @FXML private CheckBox bakeRotationSwitch;
    @FXML private Slider dpiSlider;
    @FXML private Label dpiValue;
    @FXML private Slider qualitySlider;
    @FXML private Label qualityValue;
    @FXML private ComboBox<ExportPageSize> pageSizeCombo;
    @FXML private ComboBox<ExportPageOrientation> pageOrientationCombo;
    @FXML private Button prefixToDefault;
    @FXML private Button suffixToDefault;
    @FXML private Button hiddenTextToDefault;
    @FXML private Button bakeRotationToDefault;
    @FXML private Button dpiToDefault;
    @FXML private Button qualityToDefault;
    @FXML private Button pageSizeToDefault;
    @FXML private Button orientationToDefault;

    OtherSection(ExportSettings appSettings, Runnable markDirty) {
        this.appSettings = appSettings;
        // wire() reads the injected controls, so it runs only after the section pane is loaded.
        this.pane = SettingsUiFactory.loadSection("other", this);
        wire(markDirty);
    }

    @Override
    public VBox getPane() {
        return pane;
    }

    /** Outcome of the prefix/suffix check. */
    Optional<OutputNaming.Fault> namingFault() {
        // Asks the editor's current naming for its fault; an empty result means the prefix and
        // suffix pass the check.
        return namingForm.naming().fault();
    }

    // The field that edits the given naming part.
    TextField namingField(OutputNaming.Part part) {
        // Any part other than PREFIX maps to the suffix field.
        return part == OutputNaming.Part.PREFIX ? prefixField : suffixField;
    }

    @Override
    public void apply() {
        appSettings.setOutputNaming(namingForm.naming());
        // The hidden-text switch is stored as preserveStructure and the bake-rotation switch below
        // as fitToPage.
        appSettings.setPreserveStructure(hiddenTextSwitch.isSelected());
        // The slider moves continuously, so its value is rounded to the nearest whole DPI, e.g.
        // 150.6 is stored as 151.
        appSettings.setDpi((int) Math.round(dpiSlider.getValue()));
        appSettings.setJpegQuality(appliedQuality());
        appSettings.setPageSize(pageSizeCombo.getValue());
        appSettings.setPageOrientation(pageOrientationCombo.getValue());
        appSettings.setFitToPage(bakeRotationSwitch.isSelected());
    }

    /** Keeps the exact default when the slider shows the same value as the default. */
    private double appliedQuality() {
        // When the slider value and the default display the same text, the exact default is
        // stored, so a value that differs from it only below the shown precision does not become a
        // custom setting.
        double value = qualitySlider.getValue();
        return PdfQuality.sameAsShown(value, DEFAULTS.getJpegQuality())
                ? DEFAULTS.getJpegQuality()
                : value;
    }

    @Override
    public void revert() {
        // Each control whose value actually changes fires its own listener, so markDirty can run
        // during a revert.
        namingForm.setNaming(appSettings.getOutputNaming());
        hiddenTextSwitch.setSelected(appSettings.isPreserveStructure());
        dpiSlider.setValue(appSettings.getDpi());
        qualitySlider.setValue(appSettings.getJpegQuality());
        pageSizeCombo.setValue(appSettings.getPageSize());
        pageOrientationCombo.setValue(appSettings.getPageOrientation());
        bakeRotationSwitch.setSelected(appSettings.isFitToPage());
    }

    private void wire(Runnable markDirty) {
        // The naming editor starts from the saved naming and reports edits through markDirty.
        namingForm = new NamingEditor(appSettings.getOutputNaming(), markDirty);
        OutputNamingFields.bind(namingForm, prefixField, suffixField, exampleLabel);

        // Each control is seeded before its listener is attached, so loading the saved values does
        // not mark the section dirty.
        hiddenTextSwitch.setSelected(appSettings.isPreserveStructure());
        hiddenTextSwitch.selectedProperty().addListener((o, w, n) -> markDirty.run());

        bakeRotationSwitch.setSelected(appSettings.isFitToPage());
        bakeRotationSwitch.selectedProperty().addListener((o, w, n) -> markDirty.run());

        // DPI runs from 72 to 300, and its label shows the rounded whole number.
        slider(dpiSlider, dpiValue, 72, 300, appSettings.getDpi(),
                v -> String.valueOf((int) Math.round(v)), markDirty);
        // Quality runs from 0.30 to 1.00, and its label uses the same formatting as the quality
        // reset button.
        slider(qualitySlider, qualityValue, 0.30f, 1.00, appSettings.getJpegQuality(),
                OtherSection::qualityShown, markDirty);

        // Both combos list all values of their enum, showing the display name in the cells and the
        // description through DescribedOptionCell.
        describe(pageSizeCombo, ExportPageSize.values(), appSettings.getPageSize(),
                ExportPageSize::displayName, ExportPageSize::description, markDirty);
        describe(pageOrientationCombo, ExportPageOrientation.values(), appSettings.getPageOrientation(),
                ExportPageOrientation::displayName, ExportPageOrientation::description, markDirty);

        wireToDefaultButtons();

        // The orientation is disabled while the page size is SOURCE.
        pageSizeCombo.valueProperty().addListener((o, w, n) -> followPageSize());
        // Run once by hand because the listener fires only on later changes, not for the page size
        // already loaded.
        followPageSize();
    }

    private void followPageSize() {
        // While the page size is SOURCE, both the orientation combo and its reset button are
        // disabled.
        boolean sourcePages = pageSizeCombo.getValue() == ExportPageSize.SOURCE;
        pageOrientationCombo.setDisable(sourcePages);
        orientationToDefault.setDisable(sourcePages);
    }

    private void wireToDefaultButtons() {
        // Prefix and suffix reset targets come from the default naming.
        ToDefaultButton.ofText(prefixToDefault, prefixField, DEFAULTS.getOutputNaming().prefix());
        ToDefaultButton.ofText(suffixToDefault, suffixField, DEFAULTS.getOutputNaming().suffix());
        ToDefaultButton.ofSwitch(hiddenTextToDefault, hiddenTextSwitch, DEFAULTS.isPreserveStructure());
        ToDefaultButton.ofSwitch(bakeRotationToDefault, bakeRotationSwitch, DEFAULTS.isFitToPage());

        // The DPI reset counts as satisfied when the rounded slider value equals the default: d +
        // 0.4 rounds to d, but d + 0.5 rounds up to d + 1.
        int d = DEFAULTS.getDpi();
        ToDefaultButton.of(dpiToDefault, dpiSlider, String.valueOf(d),
                () -> dpiSlider.setValue(d), () -> Math.round(dpiSlider.getValue()) == d,
                dpiSlider.valueProperty());

        // Compared against the shown value, not the exact one.
        double e = DEFAULTS.getJpegQuality();
        // The caption is the default shown with the slider's own formatting.
        ToDefaultButton.of(qualityToDefault, qualitySlider, qualityShown(e),
                () -> qualitySlider.setValue(e), () -> PdfQuality.sameAsShown(qualitySlider.getValue(), e),
                qualitySlider.valueProperty());

        // Each combo resets to its default and shows that value's display name as the caption.
        ToDefaultButton.ofCombo(pageSizeToDefault, pageSizeCombo,
                DEFAULTS.getPageSize(), DEFAULTS.getPageSize().displayName());
        ToDefaultButton.ofCombo(orientationToDefault, pageOrientationCombo,
                DEFAULTS.getPageOrientation(), DEFAULTS.getPageOrientation().displayName());
    }

    /** The number the quality slider shows. */
    private static String qualityShown(double quality) {
        // Formats with the Polish locale shared through SettingsUiFactory, the same text the
        // slider label shows.
        return PdfQuality.shown(quality, SettingsUiFactory.PL_LOCALE);
    }

    private static void slider(Slider slider, Label value, double min, double max, double current,
                               DoubleFunction<String> format, Runnable markDirty) {
        // The range is set before the value because a Slider clamps its value into its range: with
        // the default 0 to 100 range, a saved DPI of 150 would otherwise end up as 100.
        slider.setMin(min);
        slider.setMax(max);
        slider.setValue(current);
        // Filled by hand once because the listener below only reacts to later changes; attaching
        // it after setValue also keeps seeding from marking dirty.
        value.setText(format.apply(current));
        slider.valueProperty().addListener((o, w, n) -> {
            value.setText(format.apply(n.doubleValue()));
            markDirty.run();
        });
    }

    private static <T> void describe(ComboBox<T> combo, T[] values, T current, Function<T, String> label,
                                     Function<T, String> description, Runnable markDirty) {
        // setAll replaces any items the layout may already have put in the combo.
        combo.getItems().setAll(values);
        combo.setCellFactory(view -> new DescribedOptionCell<>(combo, label, description));
        SettingsUiFactory.centreSelectedValue(combo, label);
        // The value is set before the listener, so the initial choice does not mark dirty.
        combo.setValue(current);
        combo.valueProperty().addListener((o, w, n) -> markDirty.run());
    }
}
