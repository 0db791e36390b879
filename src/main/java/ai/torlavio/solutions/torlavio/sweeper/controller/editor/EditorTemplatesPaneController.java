/*
 * Shows the template trace stored in the open document as a column of cards. The content is
 * rebuilt when the context becomes ready and again each time the state's view model is replaced.
 * Each row from TemplateSummary.build becomes one card with a title and a detail. A row that
 * points to a page gets a highlighted title and a button that passes the page number to
 * context.goToPage.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;
import ai.torlavio.solutions.torlavio.sweeper.ui.icon.AppIcon;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.templatesummary.TemplateSummary;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.templatesummary.TemplateSummary.SummaryRow;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Panel "Szablony" edytora: ślad szablonów zapisany w dokumencie, pokazany jako karty.
 */
public class EditorTemplatesPaneController extends EditorPanel {

    @FXML
    private VBox templatesContent;

    @Override
    protected void onContextReady() {
        // The listener is attached before the first render so that later document replacements
        // redraw the pane. The direct call covers the document already present.
        context.state().viewModelProperty().addListener((obs, old, document) -> show(document));
        show(context.state().viewModel());
    }

    private void show(DocumentTree document) {
        // Clearing first keeps repeated calls from stacking cards. When the trace is null, the
        // pane is left empty, with no intro label either.
        templatesContent.getChildren().clear();
        TemplateTrace trace = document.getDocument().getTemplateTrace();
        if (trace == null) return;
        Label hash = new Label("Stan z chwili przetworzenia tego pliku.");
        hash.getStyleClass().add("info-value");
        hash.setWrapText(true);
        templatesContent.getChildren().add(hash);

        // Cards are appended in the order build returns the rows, below the intro label.
        List<SummaryRow> rows = TemplateSummary.build(trace);
        rows.forEach(row -> templatesContent.getChildren().add(card(row)));
    }

    /** Karta jednego wiersza; gdy wiersz wskazuje stronę, dostaje przycisk przejścia do niej. */
    private Node card(SummaryRow row) {
        Label title = new Label(row.title());
        title.getStyleClass().add("info-title");

        Label detail = new Label(row.detail());
        detail.getStyleClass().add("info-value");
        detail.setWrapText(true);

        VBox card = new VBox(title, detail);
        card.getStyleClass().add("info-card");

        // When the row has no page, the card holds only the title and the detail.
        row.page().ifPresent(page -> {
            title.getStyleClass().add("info-title-urgent");
            card.getChildren().add(goToPageButton(page));
        });
        return card;
    }

    private Button goToPageButton(int page) {
        Button button = new Button("Przejdź do strony", AppIcon.of("fas-arrow-right"));
        button.setFocusTraversable(false);
        // Each button captures its own page number.
        button.setOnAction(event -> context.goToPage().accept(page));
        return button;
    }
}
