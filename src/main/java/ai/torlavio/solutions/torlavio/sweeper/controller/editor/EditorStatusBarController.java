package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.torlavio.sweeper.ui.EncodingChoiceMenu;
import ai.torlavio.solutions.torlavio.sweeper.ui.icon.AppIcon;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AppMode;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageProgress;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.ProgressCard;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SweeperViewModel;
import ai.fenvavio.documents.formats.txt.TxtReadOption;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableStringValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * Pasek informacji edytora:
 * <ul>
 *   <li>tryb + kropka "niezapisane",</li>
 *   <li>ostrzeżenie z opcjonalnym przyciskiem akcji
 *       ({@link #showWarning(String, WarningAction)}),</li>
 *   <li>ostrzeżenie odczytu pliku ({@link #showReading}),</li>
 *   <li>wiadomość z ikoną albo spinnerem,</li>
 *   <li>aktywność dokumentu + postęp stron + nazwa pliku
 *       ({@link ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity}),
 *       przerysowywane automatycznie ze stanu edytora ({@link #bindProgress}),</li>
 *   <li>kodowanie (EncodingChoiceMenu).</li>
 * </ul>
 */
public class EditorStatusBarController {

    /**
     * Only one of these four classes is on the activity line and label at a time; render removes
     * all of them before adding the current one.
     */
    private static final String IDLE_CLASS = "bottom-status-stopped";
    private static final String CHANGING_CLASS = "bottom-status-changing";
    private static final String WORKING_CLASS = "bottom-status-working";
    private static final String FAILED_CLASS = "bottom-status-failed";
    /** Rozmiar spinnerów na pasku. */
    private static final double SPINNER_SIZE = 14.0;
    /**
     * Komplet klas stanu aktywności: {@code activityLine} i {@code activityLabel} dzielą je
     * oba, więc dwa miejsca z własnymi listami miałyby sprzątać za sobą nawzajem.
     */
    private static final List<String> ACTIVITY_CLASSES =
            List.of(IDLE_CLASS, CHANGING_CLASS, WORKING_CLASS, FAILED_CLASS);

    @FXML
    private Label modeIndicator;
    @FXML
    private Label dirtyPill;

    @FXML
    private Separator warningSeparator;
    @FXML
    private Label warningLabel;
    @FXML
    private Button warningActionButton;

    @FXML
    private Separator readingSeparator;
    @FXML
    private Label readingLabel;

    @FXML
    private Separator messageSeparator;
    @FXML
    private Separator modeSeparator;
    // Aktywność dokumentu.
    @FXML
    private HBox activityLine;
    @FXML
    private Region activityDot;
    @FXML
    private ProgressIndicator activitySpinner;
    @FXML
    private Label activityLabel;
    @FXML
    private Label fileNameLabel;
    @FXML
    private Label encodingLabel;
    @FXML
    private MenuButton encodingChoice;
    @FXML
    private HBox progressTrack;
    @FXML
    private Region progressFill;
    @FXML
    private Label pagesLabel;
    @FXML
    private Button expandCardButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Label messageLabel;

    /** Wypełnienie paska postępu — ustawiane w {@link #render}. */
    private final DoubleProperty progressFraction = new SimpleDoubleProperty();
    /** Stan edytora, który re-renderuje pasek — ustawiany w {@link #bindProgress}. */
    private DocumentEditorModel editorState;
    /** Tytuł sesji; nazwa pliku, gdy aktywność nie niesie własnej. */
    private ObservableStringValue openFileName;
    /** Przerwanie skanu; ustawiane w {@link #bindProgress}. */
    private Runnable cancelScan;
    /** Przerwanie zapisu; ustawiane w {@link #bindProgress}. */
    private Runnable cancelSave;

    /**
     * Called by FXMLLoader once the fields are injected; editorState is still null here, so render
     * draws the idle bar.
     */
    @FXML
    private void initialize() {
        sizeAsSpinner(activitySpinner);
        // Lets the fill shrink to zero width when the fraction is 0.
        progressFill.setMinWidth(0);
        // Pref and max width both follow track width times fraction, so a fraction of 0.25 on a
        // 200 px track gives a 50 px fill.
        progressFill.prefWidthProperty().bind(progressTrack.widthProperty().multiply(progressFraction));
        progressFill.maxWidthProperty().bind(progressTrack.widthProperty().multiply(progressFraction));
        render();
    }

    public void setMode(AppMode mode) {
        // SCAN and NON_VISUAL leave the indicator with whatever label it had before.
        switch (mode) {
            case SCAN, NON_VISUAL -> {
                // Te tryby nie zmieniają wskaźnika.
            }
            default -> modeIndicator.setText(mode.getLabel());
        }
    }

    public void showMessage(String msg) {
        showMessage(msg, null);
    }

    /** Komunikat z opcjonalną ikoną obok tekstu. */
    public void showMessage(String msg, String iconLiteral) {
        // A null icon literal clears the graphic that an earlier message left behind.
        show(msg, iconLiteral == null ? null : AppIcon.of(iconLiteral));
    }

    /** Komunikat trwającej pracy, ze spinnerem. */
    public void showBusyMessage(String msg) {
        show(msg, spinner());
    }

    private static ProgressIndicator spinner() {
        ProgressIndicator indicator = new ProgressIndicator();
        sizeAsSpinner(indicator);
        return indicator;
    }

    private static void sizeAsSpinner(ProgressIndicator spinner) {
        spinner.setPrefSize(SPINNER_SIZE, SPINNER_SIZE);
        spinner.setMaxSize(SPINNER_SIZE, SPINNER_SIZE);
    }

    private void show(String msg, Node graphic) {
        messageLabel.setText(msg);
        messageLabel.setGraphic(graphic);
        // The separator hides on a null or empty message; an empty string is the way to clear the
        // message.
        setShown(messageSeparator, msg != null && !msg.isEmpty());
    }

    /** Ostrzeżenie bez przycisku akcji. */
    public void showWarning(String warning) {
        showWarning(warning, null);
    }

    /**
     * Ostrzeżenie. Jeśli {@code action} jest niepusta, obok pojawia się przycisk akcji,
     * który woła {@link WarningAction#onPress()}.
     */
    public void showWarning(String warning, WarningAction action) {
        // A null or empty warning hides the label, the separator and the action button together.
        boolean hasText = warning != null && !warning.isEmpty();
        warningLabel.setText(hasText ? warning : "");
        setShown(warningLabel, hasText);
        setShown(warningSeparator, hasText);
        // Przycisk akcji przepina się per wywołanie — nie wiąż w FXML.
        boolean hasAction = hasText && action != null;
        warningActionButton.setText(hasAction ? action.label() : "");
        // The handler is replaced on every call, so a later warning never fires an earlier action.
        warningActionButton.setOnAction(hasAction ? (e -> action.onPress().run()) : null);
        setShown(warningActionButton, hasAction);
    }

    /** Ostrzeżenie odczytu pliku. */
    public void showReading(String reading) {
        boolean hasText = reading != null && !reading.isEmpty();
        readingLabel.setText(hasText ? reading : "");
        setShown(readingLabel, hasText);
        setShown(readingSeparator, hasText);
    }

    /** Wiąże etykietę i menu kodowania ze stanem edytora; {@code chosen} dostaje wybraną opcję. */
    public void bindEncoding(DocumentEditorModel editorState, Consumer<TxtReadOption> chosen) {
        EncodingChoiceMenu.wireName(encodingLabel, editorState);
        EncodingChoiceMenu.wire(encodingChoice, editorState, chosen);
    }

    /**
     * Spina pasek ze stanem edytora i tytułem sesji. {@code cancelScan}/{@code cancelSave}
     * przerywają skan bądź zapis; stan edytora dobiera, które.
     */
    public void bindProgress(SweeperViewModel viewModel, DocumentEditorModel editorState,
                             Runnable cancelScan, Runnable cancelSave) {
        // Fields are set before the listeners are added and before render, so render never sees
        // half-set state.
        this.editorState = editorState;
        this.openFileName = viewModel.titleProperty();
        this.cancelScan = cancelScan;
        this.cancelSave = cancelSave;
        // Activity changes go through onActivityChanged so the message can be cleared before the
        // redraw.
        editorState.activityProperty().addListener((o, was, is) -> onActivityChanged(was, is));
        editorState.detailProperty().addListener((o, was, is) -> render());
        openFileName.addListener((o, was, is) -> render());
        dirtyPill.visibleProperty().bind(editorState.selected());
        dirtyPill.managedProperty().bind(editorState.selected());
        // The button is shown during exporting, approved or suspended; which task it cancels is
        // chosen in onCancelClicked.
        cancelButton.visibleProperty().bind(editorState.exporting().or(editorState.approved()).or(editorState.suspended()));
        cancelButton.managedProperty().bind(cancelButton.visibleProperty());
        // Znów widoczny przycisk zaczyna aktywny.
        cancelButton.visibleProperty().addListener((o, was, is) -> cancelButton.setDisable(false));
        editorState.suspended().addListener((o, was, is) -> cancelButton.setDisable(false));
        render();
    }

    /** Przycisk rozwijający kartę postępu, widoczny, gdy karta jest schowana. */
    public void offerProgressCard(ProgressCard card) {
        expandCardButton.visibleProperty().bind(card.dismissedProperty());
        expandCardButton.managedProperty().bind(card.dismissedProperty());
        expandCardButton.setOnAction(e -> card.restore());
    }

    /** Czyści komunikat, gdy zaczyna się praca, i przerysowuje pasek. */
    private void onActivityChanged(DocumentActivity was, DocumentActivity is) {
        // The message clears only on the step into work, not on moves between two working states.
        if (is != null && is.isWorking() && (was == null || !was.isWorking()))
            showMessage("");
        render();
    }

    private void render() {
        // Before bindProgress runs, the bar draws as IDLE with no progress.
        DocumentActivity activity = editorState == null ? DocumentActivity.IDLE : editorState.activity();
        PageProgress pageProgress = editorState == null ? null : editorState.detailProperty().get();
        boolean active = activity != DocumentActivity.IDLE;
        setShown(activityLine, active);
        if (active) {
            // activityLine and activityLabel are cleared of every state class first, so only the
            // current class stays.
            activityLine.getStyleClass().removeAll(ACTIVITY_CLASSES);
            activityLine.getStyleClass().add(activityClass(activity));
            activityLabel.getStyleClass().removeAll(ACTIVITY_CLASSES);
            activityLabel.getStyleClass().add(activityClass(activity));
            // Archiving shows a spinner in place of the dot.
            boolean archiving = activity == DocumentActivity.ARCHIVING;
            setShown(activityDot, !archiving);
            setShown(activitySpinner, archiving);
            activityLabel.setText(activity.caption());
        }

        String name = fileName(activity, pageProgress);
        fileNameLabel.setText(name);
        setShown(fileNameLabel, !name.isEmpty());
        // The separator shows when anything stands after it: activity or a file name.
        setShown(modeSeparator, active || !name.isEmpty());

        // The progress track shows only while working and with a known page total; when hidden,
        // the fraction keeps its last value.
        boolean showProgress = activity.isWorking() && pageProgress != null && pageProgress.hasTotal();
        setShown(progressTrack, showProgress);
        setShown(pagesLabel, showProgress);
        if (showProgress) {
            pagesLabel.setText(pageProgress.progressText());
            progressFraction.set(pageProgress.fraction());
        }
    }

    /**
     * Plik, którego dotyczy trwająca aktywność, inaczej tytuł sesji
     * ({@code SweeperViewModel#titleProperty}).
     */
    private String fileName(DocumentActivity activity, PageProgress progress) {
        // While work runs with page progress, the name comes from the activity's subject;
        // otherwise it is the session title, or empty.
        if (activity.isWorking() && progress != null) {
            return activity.subject(progress.getLabel());
        }
        return openFileName == null || openFileName.get() == null ? "" : openFileName.get();
    }

    /** Klasa CSS stanu aktywności. */
    private static String activityClass(DocumentActivity activity) {
        // The switch names every constant and has no default; a new DocumentActivity constant
        // breaks the compile until it gets a class.
        return switch (activity) {
            case IDLE -> IDLE_CLASS;
            case PREPARING, LOADING -> CHANGING_CLASS;
            case SCANNING, SAVING, ARCHIVING -> WORKING_CLASS;
            case FAILED, SCAN_FAILED -> FAILED_CLASS;
        };
    }

    /** Przerywa zapis, jeśli trwa, inaczej skan. */
    @FXML
    private void onCancelClicked() {
        // The button is disabled first so a second click cannot cancel twice.
        cancelButton.setDisable(true);
        // When approved, the save is cancelled; otherwise the scan, if a scan callback was given.
        if (editorState != null && editorState.approved().get()) cancelSave.run();
        else if (cancelScan != null) cancelScan.run();
    }

    /**
     * Visibility and managed state are set together, so a hidden node takes no space in the
     * layout.
     */
    private static void setShown(Node node, boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);
    }
}
