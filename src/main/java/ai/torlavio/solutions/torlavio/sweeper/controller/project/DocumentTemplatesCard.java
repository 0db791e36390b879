/*
 * Drives a document-templates settings card made of three parts. There is a master toggle, and one
 * TemplateBlock per template row with a tick plus, for templates still present, a page-mode combo.
 * An unrecognised-pages policy combo shows a risk warning. The constructor restores the saved
 * DocumentTemplates into these controls and ties enablement and visibility to the toggle; current
 * reads them back into a new DocumentTemplates. Default ticks come from each row's selected flag
 * and are applied only when the card is on, or first becomes on.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetMode;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.UntouchedPagesRisk;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.AppliedTemplate;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.DocumentTemplates;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.UnrecognisedPagePolicy;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.TemplateRow;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.TemplatesAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

final class DocumentTemplatesCard {

    record Nodes(
            HBox toggleRow,
            CheckBox toggle,
            VBox list,
            VBox unrecognisedBox,
            ComboBox<UnrecognisedPagePolicy> unrecognisedCombo,
            Label unrecognisedWarning) {}

    /**
     * A 28-pixel left padding indents hints and settings rows under the checkbox label.
     */
    private static final Insets UNDER_THE_TICK = new Insets(0, 0, 0, 28);

    private final Nodes nodes;
    private final List<TemplateBlock> blocks = new ArrayList<>();

    DocumentTemplatesCard(
            Nodes nodes,
            TemplatesAvailability availability,
            List<TemplateRow> rows,
            DocumentTemplates saved) {
        this.nodes = nodes;
        nodes.toggle().setSelected(saved.enabled());
        availability.reason().ifPresent(reason -> {
            // With a reason present the toggle is disabled while off, so it can be switched off
            // but not back on. The tooltip on the whole row explains why.
            nodes.toggle().disableProperty().bind(nodes.toggle().selectedProperty().not());
            Tooltip.install(nodes.toggleRow(), new Tooltip(reason));
        });
        if (availability == TemplatesAvailability.NOT_LICENSED) {
            // When not licensed, the template list and policy combo stay disabled whatever the
            // toggle state.
            nodes.list().setDisable(true);
            nodes.unrecognisedCombo().setDisable(true);
        } else {
            nodes.list().disableProperty().bind(nodes.toggle().selectedProperty().not());
        }
        nodes.unrecognisedBox().visibleProperty().bind(nodes.toggle().selectedProperty());
        nodes.unrecognisedBox().managedProperty().bind(nodes.toggle().selectedProperty());
        for (var row : rows) {
            var block = new TemplateBlock(row, saved.ticked(row.code()));
            blocks.add(block);
            nodes.list().getChildren().add(block.view);
        }
        // Must run after the loop above, since it ticks every block at once.
        tickTemplatesWhenOn();
        ConfigCombos.fill(
                nodes.unrecognisedCombo(),
                List.of(UnrecognisedPagePolicy.values()),
                UnrecognisedPagePolicy::displayName,
                UnrecognisedPagePolicy::description);
        nodes.unrecognisedCombo().getSelectionModel().select(saved.unrecognisedPages());
        // The listeners are added after the saved policy is selected, so the explicit
        // refreshWarning call below sets the initial warning.
        nodes.unrecognisedCombo().valueProperty().addListener((obs, was, is) -> refreshWarning());
        nodes.toggle().selectedProperty().addListener((obs, was, is) -> refreshWarning());
        refreshWarning();
    }

    BooleanProperty onProperty() {
        return nodes.toggle().selectedProperty();
    }

    boolean isOn() {
        return nodes.toggle().isSelected();
    }

    DocumentTemplates current() {
        var ticked = new ArrayList<AppliedTemplate>();
        // Ticked blocks are collected in row order even while the toggle is off. The result then
        // keeps the template choices alongside enabled false.
        blocks.forEach(block -> block.current().ifPresent(ticked::add));
        return new DocumentTemplates(isOn(), unrecognisedPages(), ticked);
    }

    List<Node> values() {
        // Gathers the input controls behind current: the toggle, the policy combo, then each
        // block's tick and, for present templates, its page-mode combo.
        var all = new ArrayList<Node>(List.of(nodes.toggle(), nodes.unrecognisedCombo()));
        blocks.forEach(block -> all.addAll(block.values()));
        return all;
    }

    // Applies the default ticks now if the card is on, otherwise once the first time it is switched on.
    private void tickTemplatesWhenOn() {
        if (isOn()) {
            blocks.forEach(TemplateBlock::showTickedWhenOn);
            return;
        }
        nodes.toggle().selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean was, Boolean is) {
                if (is) {
                    // The listener removes itself on the first switch-on, so later off/on cycles
                    // keep whatever the user ticked.
                    observable.removeListener(this);
                    blocks.forEach(TemplateBlock::showTickedWhenOn);
                }
            }
        });
    }

    private UnrecognisedPagePolicy unrecognisedPages() {
        return nodes.unrecognisedCombo().getValue();
    }

    private void refreshWarning() {
        // The warning shows only while the card is on and the chosen policy reports an
        // untouched-pages risk. Otherwise the label is emptied, hidden and unmanaged so it takes
        // no space.
        var warning = isOn()
                ? unrecognisedPages().untouchedPagesRisk().map(UntouchedPagesRisk::warning).orElse(null)
                : null;
        nodes.unrecognisedWarning().setText(warning == null ? "" : warning);
        nodes.unrecognisedWarning().setVisible(warning != null);
        nodes.unrecognisedWarning().setManaged(warning != null);
    }

    /**
     * View and state for one template row. saved holds that template's stored settings, if any; it
     * seeds the combo's mode and, for templates no longer present, is the value returned while
     * ticked.
     */
    private final class TemplateBlock {

        private final TemplateRow template;
        private final Optional<AppliedTemplate> saved;
        private final CheckBox tick = new CheckBox();
        private final VBox view = new VBox(4);
        private ComboBox<MaskSheetMode> findings;

        TemplateBlock(TemplateRow template, Optional<AppliedTemplate> saved) {
            this.template = template;
            this.saved = saved;
            tick.setText(template.title());
            tick.getStyleClass().add("config-check");
            view.getChildren().add(tick);
            // The hint label appears only when the row has hint text, indented under the tick.
            if (!template.hint().isEmpty()) {
                var hint = new Label(template.hint());
                hint.getStyleClass().add("config-setting-help");
                hint.setWrapText(true);
                hint.setPadding(UNDER_THE_TICK);
                view.getChildren().add(hint);
            }
            if (template.present()) {
                // Saved settings seed the combo; a template with no saved entry starts from
                // AppliedTemplate.newlyTicked.
                var existing = saved.orElseGet(() -> AppliedTemplate.newlyTicked(template.code()));
                view.getChildren().add(settings(existing));
            } else {
                // A missing template can only be unticked, never ticked again.
                tick.selectedProperty().addListener((obs, was, is) -> tick.setDisable(!is));
            }
        }

        private HBox settings(AppliedTemplate initial) {
            findings = new ComboBox<>();
            findings.getStyleClass().add("config-combo");
            findings.setPrefWidth(360);
            ConfigCombos.fill(
                    findings,
                    List.of(MaskSheetMode.values()),
                    MaskSheetMode::templateDisplayName,
                    MaskSheetMode::templateDescription);
            findings.getSelectionModel().select(initial.findings());
            var label = new Label("Strony objęte szablonem");
            label.getStyleClass().add("config-field-label");
            var row = new HBox(10, label, findings);
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(UNDER_THE_TICK);
            // The settings row is shown and laid out only while the template is ticked.
            row.visibleProperty().bind(tick.selectedProperty());
            row.managedProperty().bind(tick.selectedProperty());
            return row;
        }

        void showTickedWhenOn() {
            // Overwrites the tick with the row's selected flag, replacing whatever state the tick
            // had before.
            tick.setSelected(template.selected());
        }

        Optional<AppliedTemplate> current() {
            if (!tick.isSelected()) {
                return Optional.empty();
            }
            // A missing template has no combo, so its stored settings are returned unchanged.
            if (!template.present()) {
                return saved;
            }
            return Optional.of(new AppliedTemplate(template.code(), findings.getValue()));
        }

        List<Node> values() {
            // findings is created only for present templates, so missing ones expose just the
            // tick.
            return template.present() ? List.of(tick, findings) : List.of(tick);
        }
    }
}
