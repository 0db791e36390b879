package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.torlavio.sweeper.ui.HoverText;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableStringValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import lombok.extern.slf4j.Slf4j;

/**
 * Panel podsumowania otwartego dokumentu:
 * <ul>
 *   <li>{@code summaryFileNameLabel} — tytuł dokumentu, z BLANK_VALUE gdy pusty,</li>
 *   <li>{@code summaryScanDurationLabel} — czas skanu, z BLANK_VALUE gdy pusty,</li>
 *   <li>{@code openFileLocationBtn} i {@code openFileBtn} aktywne tylko gdy plik istnieje;
 *       {@code historyCopyCaption} mówi, czemu kopia z historii jest otwarta tylko w programie.</li>
 * </ul>
 */
@Slf4j
public class EditorSummaryPaneController extends EditorPanel {

    private static final String BLANK_VALUE = "—";
    private static final String BLANK_VALUE_CLASS = "summary-value-empty";

    @FXML
    private Label summaryFileNameLabel;
    @FXML
    private Label summaryScanDurationLabel;
    @FXML
    private StackPane openFileLocationHost;
    @FXML
    private Button openFileLocationBtn;
    @FXML
    private StackPane openFileHost;
    @FXML
    private Button openFileBtn;
    // Czemu kopia z historii jest otwarta tylko w programie.
    @FXML
    private Label historyCopyCaption;

    @Override
    protected void onContextReady() {
        // Both labels stay bound to their source; a blank value shows the dash.
        showValue(summaryFileNameLabel, context.viewModel().titleProperty());
        showValue(summaryScanDurationLabel, context.viewModel().elapsedProperty());
        // Przyciski otwierające odświeżają się przy zmianie tytułu i stanu.
        ChangeListener<Object> refresh = (observable, oldValue, newValue) -> refreshOpenButtons();
        context.viewModel().titleProperty().addListener(refresh);
        // The activity listener only updates the caption; button state follows the title and
        // ready.
        context.state().ready().addListener(refresh);
        context.state().activityProperty().addListener((observable, oldValue, newValue) -> sayWhyTheCopyStays());
        refreshOpenButtons();
    }

    /** Pokazuje wartość albo {@link #BLANK_VALUE}, gdy jest pusta. */
    private static void showValue(Label label, ObservableStringValue source) {
        BooleanBinding empty = Bindings.createBooleanBinding(
                () -> source.get() == null || source.get().isBlank(), source);
        // Whitespace-only text counts as blank as well as null, so "  " shows the dash.
        label.textProperty().bind(Bindings.when(empty).then(BLANK_VALUE).otherwise(source));
        // The style is applied once now; the listener below fires only on later changes.
        markBlank(label, empty.get());
        empty.addListener((obs, oldV, newV) -> markBlank(label, newV));
    }

    private static void markBlank(Label label, boolean blank) {
        // The class is removed first so repeated blanks never add it twice.
        label.getStyleClass().remove(BLANK_VALUE_CLASS);
        if (blank) label.getStyleClass().add(BLANK_VALUE_CLASS);
    }

    private void refreshOpenButtons() {
        File source = context.session().getFile();
        // The file must exist on disk now and no load may be running. A ready state also disables
        // the buttons, because a history copy is open only in the program.
        boolean canOpen = isNamed() && source != null && source.exists()
                && !context.state().isLoading() && !context.state().isReady();
        openFileLocationBtn.setDisable(!canOpen);
        openFileBtn.setDisable(!canOpen);
        sayWhyTheCopyStays();
    }

    private void sayWhyTheCopyStays() {
        // The caption and the tooltips appear only in the ready state; otherwise both are cleared.
        String reason = context.state().isReady() ? whyTheCopyStays() : null;
        historyCopyCaption.setText(reason == null ? "" : reason);
        historyCopyCaption.setVisible(reason != null);
        historyCopyCaption.setManaged(reason != null);
        HoverText.say(openFileLocationHost, reason);
        HoverText.say(openFileHost, reason);
    }

    /** Czy dokument ma niepusty tytuł. */
    private boolean isNamed() {
        String title = context.viewModel().titleProperty().get();
        return title != null && !title.isBlank();
    }

    private String whyTheCopyStays() {
        return switch (context.state().activity()) {
            case FAILED, SCAN_FAILED ->
                    "Dokument z historii jest otwarty tylko w programie.";
            default ->
                    "Dokument z historii jest otwarty tylko w programie. " +
                            "Aby zapisać go w innym miejscu, użyj „Zapisz jako…” — zapisze zanonimizowaną kopię.";
        };
    }

    /**
     * "Pokaż lokalizację pliku": zaznacza plik w Eksploratorze (Windows) albo otwiera folder
     * (pozostałe systemy). Działa poza wątkiem FX; błąd trafia do komunikatu.
     */
    @FXML
    private void onOpenFileLocation() {
        withLoadedFile(file -> runDesktopAction(() -> {
            // Uses the os.name system property; an absent value counts as not Windows.
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) {
                // "/select," i ścieżka idą do Eksploratora jako osobne argumenty.
                new ProcessBuilder(windowsExplorer(), "/select,", file.getAbsolutePath()).start();
            } else if (java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
                // Opens the parent folder, not the file itself.
                java.awt.Desktop.getDesktop().open(file.getParentFile());
            } else {
                throw new UnsupportedOperationException("Otwieranie lokalizacji nie jest wspierane");
            }
        }, "Nie udało się otworzyć lokalizacji pliku"));
    }

    /** explorer.exe w katalogu {@code SystemRoot}, gdy zmienna jest ustawiona, inaczej z PATH. */
    private static String windowsExplorer() {
        // A blank SystemRoot counts as unset, so explorer.exe is looked up on the PATH.
        String systemRoot = System.getenv("SystemRoot");
        return systemRoot != null && !systemRoot.isBlank()
                ? java.nio.file.Path.of(systemRoot, "explorer.exe").toString()
                : "explorer.exe";
    }

    /** "Otwórz plik": domyślna aplikacja systemu. */
    @FXML
    private void onOpenFile() {
        withLoadedFile(file -> runDesktopAction(() -> {
            if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN))
                java.awt.Desktop.getDesktop().open(file);
            else
                throw new UnsupportedOperationException("Otwieranie pliku nie jest wspierane");
        }, "Nie udało się otworzyć pliku"));
    }

    /** Woła akcję z wczytanym plikiem, jeśli istnieje; inaczej pokazuje komunikat. */
    private void withLoadedFile(Consumer<File> action) {
        File file = context.session().getFile();
        if (file == null || !file.exists()) {
            context.showMessage().accept("Brak otwartego pliku");
            return;
        }
        action.accept(file);
    }

    /** Uruchamia akcję na osobnym wątku-demonie; błąd trafia do logu i do komunikatu. */
    private void runDesktopAction(DesktopAction action, String errorMessage) {
        // Desktop and process calls may block, so they run off the FX thread; the message goes
        // back through Platform.runLater.
        Thread desktopIo = new Thread(() -> {
            try {
                action.run();
            } catch (IOException | RuntimeException e) {
                log.error(errorMessage, e);
                javafx.application.Platform.runLater(() -> context.showMessage().accept(errorMessage));
            }
        }, "desktop-action");
        // A daemon thread does not keep the JVM running when the application exits.
        desktopIo.setDaemon(true);
        desktopIo.start();
    }

    /** Jak {@code Runnable}, ale może rzucić {@link IOException}. */
    @FunctionalInterface
    private interface DesktopAction {
        void run() throws IOException;
    }

}
