/*
 * Builds and drives the review screen for one batch job. build mounts the editor through the
 * launcher, wraps it in a modal overlay and puts an action bar on top for navigation, saving
 * decisions, going back and approving. Approve starts a background export kept in the save field.
 * Its progress, stop, success and failure callbacks update the editor state and unlock the bar,
 * and exitWait lets window closing wait on it. build must run before wireMaskSheets, which uses
 * the action bar, and wireProgress must run before approve, which uses editorState.
 */
package ai.torlavio.solutions.torlavio.sweeper.app.review;

import ai.torlavio.solutions.torlavio.sweeper.app.ExitWait;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.MaskSheetHandoff;
import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.controller.interaction.BarSlot;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchJobEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.LeftoversNotKeptException;
import ai.torlavio.solutions.torlavio.sweeper.service.progress.ProgressListener;
import ai.torlavio.solutions.torlavio.sweeper.ui.dialog.SystemMessageWindow;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.NoticeCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.QuestionCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageProgress;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.RunningReviewSave;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ReviewMessages;

import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ReviewScreenController {

  private final ReviewEditorLauncher launcher;
  private final ModalOverlay modalOverlay = new ModalOverlay();

  /**
   * Set by build from the mounted editor. leave and documentOnScreen read it, and exitWait
   * captures it.
   */
  private ReviewEditorLauncher.ReviewSession session;
  private Button prevButton;
  private Button nextButton;
  private DocumentEditorModel editorState;
  /**
   * Non-null only from approve until exportEnded. It blocks a second export and feeds runningSave,
   * stopExport and exitWait.
   */
  private ReviewSave save;
  private String reviewedFileName;
  private ReviewActionBarController actionBar;
  /**
   * Kept from build so fileOpened can disable a button that has no navigation target.
   */
  private Runnable prevNavigation;
  private Runnable nextNavigation;
  private BorderPane content;
  private ReviewTrail trail;
  /**
   * Turns true once, when the document first reaches the screen. The bar lock also reads it
   * through editorHeld.
   */
  private final BooleanProperty documentShownOnce = new SimpleBooleanProperty(false);
  /**
   * Called by leave with a title and text after the session has been discarded.
   */
  private BiConsumer<String, String> leaveWithNotice;

  public ReviewScreenController(ReviewEditorLauncher launcher) {
    this.launcher = launcher;
  }

  /** Mounts the review editor and builds the action bar. */
  public Parent build(
      ProjectEntity project,
      BatchJobEntity job,
      Runnable onFinished,
      Runnable onPrev,
      Runnable onNext,
      ReviewEditorLauncher.ExportListener onExported,
      ReviewTrail trail,
      Consumer<Boolean> onBusyChanged,
      BiConsumer<String, String> leaveWithNotice)
      throws IOException {
    this.trail = trail;
    this.leaveWithNotice = leaveWithNotice;
    // fileOpened is passed here, but it ignores outcomes until buildActionBar below has set
    // prevButton.
    ReviewEditorLauncher.Mounted mounted =
        launcher.openReviewEditor(project, job, onFinished, onExported, this::fileOpened);
    this.session = mounted.session();
    this.reviewedFileName = job.getFileName();

    content = new BorderPane(mounted.editorRoot());
    var model = session.controller().getEditorState();
    // The bar is wrapped with the editor model and documentShownOnce as the inputs that decide
    // when it is locked.
    content.setTop(
        ReviewBarLock.lockWhileSaving(
            buildActionBar(session, onPrev, onNext, onBusyChanged),
            ReviewBarLock.editorHeld(model, documentShownOnce)));
    session.controller().setOnDocumentReady(this::documentOnScreen);
    // Declining tracked changes ends the review through finish, the same way Back does.
    session
        .controller()
        .setOnChangesDeclined(() -> {
          log.info(
              "{} was not opened: its tracked changes were declined; back to the file list.",
              reviewedFileName);
          launcher.finish(session);
        });
    session.controller().wireExportOverlay(modalOverlay);
    // The overlay frames the content so that notices and question cards appear above the editor
    // and the bar.
    return modalOverlay.framing(content);
  }

  /** The slot at the top of the review content. */
  public BarSlot barSlot() {
    // Usable only after build, since content is created there.
    return BarSlot.topOf(content);
  }

  public ModalOverlay overlay() {
    return modalOverlay;
  }

  public ReviewEditorLauncher.ReviewSession session() {
    return session;
  }

  /** Attaches the editor's activity state and the Stop button to the status bar. */
  public void wireProgress(EditorController editor) {
    editorState = editor.getEditorState();
    editor.wireStatusBarProgress(this::stopExport);
  }

  /** Wires the mask-sheet handoff to the review bar's buttons. */
  public void wireMaskSheets(MaskSheetHandoff handoff, EditorController editor) {
    handoff.wireReviewBar(
        editor,
        modalOverlay,
        actionBar::showApplyMaskSheetButton,
        actionBar::showCorrectPlacementButton);
  }

  // The user asked to stop the running save.
  private void stopExport() {
    // Does nothing when no save is running; whether the save actually stops depends on its phase.
    if (save != null) save.stop();
  }

  /** Whether a save is running and whether it can still be stopped. */
  public RunningReviewSave runningSave() {
    return save == null ? RunningReviewSave.NONE : save.state();
  }

  /**
   * Waits for the running save to end before the window closes; if it does not end within two
   * minutes, half-written outputs are discarded.
   */
  public ExitWait exitWait() {
    // Copies the fields into locals, so the returned wait still uses this save and session after
    // exportEnded clears the field.
    ReviewSave save = this.save;
    ReviewEditorLauncher.ReviewSession session = this.session;
    // With no save running, closing does not need to wait.
    return save == null
        ? ExitWait.NONE
        : save.exitWait(
            ReviewSave.EXIT_WAIT_LIMIT,
            () -> launcher.discardHalfWrittenOutputs(session.project()));
  }

  /** Asks before unsaved marks are discarded. */
  public void confirmDiscard(Runnable onDiscard) {
    QuestionCardController.Content content =
        new QuestionCardController.Content(
            "Niezapisane zaznaczenia",
            "Czy na pewno chcesz wyjść?",
            "Odrzuć zmiany i wyjdź",
            "Wróć do przeglądu",
            true);
    QuestionCardController.confirm(modalOverlay, content, onDiscard);
  }

  private void guardedNavigateAway(ReviewEditorLauncher.ReviewSession review, Runnable navigation) {
    // A missing navigation target makes the button do nothing.
    if (navigation == null) return;
    // Unsaved marks are confirmed first, and launcher.navigateAway then runs only through the
    // confirmation.
    if (review.controller().isDirty()) {
      confirmDiscard(() -> launcher.navigateAway(review, navigation));
    } else {
      launcher.navigateAway(review, navigation);
    }
  }

  // Reacts to the outcome of opening the file: leaves with a notice, reports an error, or
  // enables navigation once the file is open.
  private void fileOpened(ReviewOpening opening) {
    // Outcomes reported before buildActionBar has set the buttons are ignored.
    if (prevButton == null) return;
    // ReturnedToQueue, MovedToErrors and NoLongerInReview discard the session and leave the
    // screen. NotOpened and MemoryRanOut show an error but keep the screen.
    if (opening instanceof ReviewOpening.ReturnedToQueue queue) {
      leave("Plik wrócił do kolejki", ReviewMessages.reviewReturnMessage(queue.why(), queue.inputName()));
    } else if (opening instanceof ReviewOpening.MovedToErrors) {
      leave("Weryfikacja", ReviewMessages.openFailureMessage(reviewedFileName));
    } else if (opening instanceof ReviewOpening.NoLongerInReview) {
      leave("Weryfikacja", ReviewMessages.missingFromReviewMessage(reviewedFileName));
    } else if (opening instanceof ReviewOpening.NotOpened) {
      SystemMessageWindow.ownedBy(
          window(),
          "Błąd",
          "Błąd otwarcia",
          "Nie udało się przygotować pliku do weryfikacji. Plik pozostaje w przeglądzie.");
    } else if (opening instanceof ReviewOpening.MemoryRanOut) {
      SystemMessageWindow.ownedBy(
          window(),
          "Błąd",
          "Błąd otwarcia",
          "Nie udało się przygotować pliku do weryfikacji: zabrakło pamięci komputera. Plik"
              + " pozostaje w przeglądzie. Zamknij inne programy albo podziel dokument na mniejsze"
              + " pliki i spróbuj ponownie.");
    } else {
      // Only Opened reaches here: prev and next become usable only where a target was given.
      prevButton.setDisable(prevNavigation == null);
      nextButton.setDisable(nextNavigation == null);
    }
  }

  private void leave(String title, String text) {
    // The session is discarded before the caller's notice runs.
    launcher.discard(session);
    leaveWithNotice.accept(title, text);
  }

  private void documentOnScreen() {
    // A document that reaches the screen after its session was discarded does not trigger the
    // trail.
    if (session.discarded().get()) {
      log.info(
          "{} reached the screen after its review had ended; not reported as opened.",
          reviewedFileName);
      return;
    }
    // trail.opened runs at most once per controller, however often the editor reports the document
    // ready.
    if (!documentShownOnce.get()) {
      documentShownOnce.set(true);
      trail.opened().run();
    }
  }

  private HBox buildActionBar(
      ReviewEditorLauncher.ReviewSession review,
      Runnable onPrev,
      Runnable onNext,
      Consumer<Boolean> onBusyChanged)
      throws IOException {
    FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/review_action_bar.fxml"));
    HBox box = loader.load();
    // The bar's controller comes from the FXML loader and is kept for the mask-sheet wiring.
    ReviewActionBarController controller = loader.getController();
    actionBar = controller;
    Button back = controller.getBackButton();
    Button prev = controller.getPrevButton();
    Button next = controller.getNextButton();
    Button saveChanges = controller.getSaveChangesButton();
    Button approve = controller.getApproveButton();
    review.controller().wireDocumentTools(controller.getDocumentToolsController());

    prevNavigation = onPrev;
    nextNavigation = onNext;
    // Both buttons go through the unsaved-marks check before navigating.
    prev.setOnAction(e -> guardedNavigateAway(review, onPrev));
    next.setOnAction(e -> guardedNavigateAway(review, onNext));
    prevButton = prev;
    nextButton = next;

    // Wired before the actions below, so the enabled state of both buttons follows the document
    // from the start.
    offerSavesWithTheDocument(review, approve, saveChanges);
    saveChanges.setOnAction(e -> saveDecisions(review));

    // Leaving without a decision finishes the review and writes nothing.
    Runnable leaveUntouched =
        () -> {
          log.info(
              "Review of {} left without a decision — the file stays in review/.",
              review.job().getFileName());
          launcher.finish(review);
        };
    back.setOnAction(
        e -> {
          // Unsaved marks ask first, and the review is left only after the discard is confirmed.
          if (review.controller().isDirty()) {
            confirmDiscard(leaveUntouched);
          } else {
            leaveUntouched.run();
          }
        });

    approve.setOnAction(e -> approve(review, onBusyChanged));
    return box;
  }

  private static void offerSavesWithTheDocument(
      ReviewEditorLauncher.ReviewSession review, Button approve, Button saveChanges) {
    DocumentEditorModel model = review.controller().getEditorState();
    // Approve stays disabled until the editor model reports finished.
    approve.disableProperty().bind(model.finished().not());
    // Each listener recomputes from its own new value and the current value of the other input, so
    // either change updates the button.
    review.controller().setOnDirtyChange(dirty -> offerSaveChanges(saveChanges, dirty, model.isFinished()));
    model.finished().addListener((obs, was, ready) -> offerSaveChanges(saveChanges, review.controller().isDirty(), ready));
  }

  private static void offerSaveChanges(Button saveChanges, boolean dirty, boolean documentReady) {
    // Enabled only when both inputs are true: dirty true with documentReady false, for example,
    // gives a disabled button.
    saveChanges.setDisable(!dirty || !documentReady);
  }

  // True, after logging the editor's state, when the editor refuses a save started from this
  // screen; nothing is written then.
  private boolean editorRefuses(ReviewEditorLauncher.ReviewSession review, String action) {
    // The decision is the editor's; this method only logs its state and reports the refusal.
    if (!review.controller().refusesHostSave()) return false;
    DocumentEditorModel model = review.controller().getEditorState();
    log.warn(
        "\"{}\" for {} refused, nothing written, the file stays in review/"
            + " (editor {}, replacing read: {}, on screen with its scan: {}).",
        action,
        reviewedFileName,
        model.activity(),
        model.isBlocking(),
        model.isFinished());
    return true;
  }

  // A second "Zakończ i zapisz" while a save is running is ignored, as is one the editor refuses.
  private boolean exportMayStart(ReviewEditorLauncher.ReviewSession review) {
    // The save field is non-null for as long as an export runs.
    if (save != null) {
      log.warn(
          "\"Zakończ i zapisz\" for {} reached while its save is already running; ignored.",
          reviewedFileName);
      return false;
    }
    return !editorRefuses(review, "Zakończ i zapisz");
  }

  private void saveDecisions(ReviewEditorLauncher.ReviewSession review) {
    // A refused save writes nothing and shows no dialog.
    if (editorRefuses(review, "Zapisz zmiany")) return;
    // On failure the dirty flag is kept, so the marks remain unsaved on screen.
    if (!launcher.saveProgress(review)) {
      SystemMessageWindow.ownedBy(
          window(),
          "Błąd",
          "Błąd zapisu",
          "Nie udało się zapisać zmian. Zaznaczenia pozostają na ekranie jako niezapisane.");
      return;
    }
    // Dirty is cleared and the trail notified only after a successful save.
    review.controller().clearDirty();
    review.controller().showMessage("Zapisano zmiany", "far-check-circle");
    trail.saved().run();
  }

  // Starts the export in the background; the bar stays busy until it succeeds, is stopped or
  // fails. Callbacks that arrive after closing started are ignored.
  private void approve(ReviewEditorLauncher.ReviewSession review, Consumer<Boolean> onBusyChanged) {
    if (!exportMayStart(review)) return;
    // A new ReviewSave for each export. It is stored before the launcher gets it, so Stop and
    // runningSave see it from the start.
    ReviewSave save = ReviewSave.of(reviewedFileName);
    this.save = save;
    onBusyChanged.accept(true);
    exportStarted(save);
    // Shared by every ending path below: it unlocks the bar and returns the editor to idle.
    Runnable finish = () -> {
      onBusyChanged.accept(false);
      exportEnded();
    };
    try {
      // The save is passed as the export control, so the export can poll stopRequested and call
      // ended. The callbacks handle success, which also finishes the review, then a stop, then
      // failure with its cause.
      launcher.exportAsync(review, exportProgress(save), save, () -> {
        // Once settleBeforeExit has run, each callback returns at once and touches neither the bar
        // nor any dialog.
        if (save.endedByClosing()) return;
        finish.run();
        launcher.finish(review);
      }, () -> {
        if (save.endedByClosing()) return;
        finish.run();
        modalOverlay.show(NoticeCardController.load(
            "Przerwano zapisywanie",
            "Zapisywanie zostało przerwane. Plik pozostaje w przeglądzie,"
                + " a w folderze wyników nic nie powstało.",
            modalOverlay::hide));
      }, cause -> {
        if (save.endedByClosing()) return;
        finish.run();
        // This cause gets its own notice instead of the generic error dialog.
        if (cause instanceof LeftoversNotKeptException) {
          modalOverlay.show(NoticeCardController.load(
              "Pomiń plik",
              "Kopia nie została zapisana, bo zawierała zatwierdzone wartości w miejscach,"
                  + " których program nie czyta. Plik pozostaje w przeglądzie, a w folderze"
                  + " wyników nic nie powstało.",
              modalOverlay::hide));
          return;
        }
        showSaveFailure(cause);
      });
    } catch (RuntimeException e) {
      // The save never started: release it and unlock the bar.
      log.error("Could not start saving {}; it stays in review/.", reviewedFileName, e);
      // ended is called here because the export that would call it never started, and it releases
      // any closing wait on this save.
      save.ended();
      finish.run();
      showSaveFailure(e);
    }
  }

  private void showSaveFailure(Throwable cause) {
    SystemMessageWindow.ownedBy(window(), "Błąd", "Błąd zapisu", SaveFailureText.of(cause));
  }

  private Window window() {
    // Returns null while the overlay is not yet in a scene.
    Scene scene = modalOverlay.getScene();
    return scene == null ? null : scene.getWindow();
  }

  // Freezes the editor and shows saving progress; Stop is offered only while the save is stoppable.
  private void exportStarted(ReviewSave started) {
    // Text-based files start as finishing, so setApproved gets false for them here.
    editorState.setHistoryBlocked(true);
    editorState.setApproved(started.stoppable());
    // Progress shows page 0 of 0 until the first onPage report arrives.
    editorState.startExternalActivityWithDetail(
        DocumentActivity.SAVING, new PageProgress(reviewedFileName, 0, 0));
  }

  private void exportEnded() {
    // Clearing save lets approve start again and makes runningSave report NONE.
    save = null;
    editorState.setHistoryBlocked(false);
    editorState.setApproved(false);
    editorState.startExternalActivity(DocumentActivity.IDLE);
  }

  // Forwards page progress; once the last page is written the save can no longer be stopped.
  private ProgressListener exportProgress(ReviewSave started) {
    return new ProgressListener() {
      @Override
      public void onStarted(String fileName) {}

      @Override
      public void onPage(String fileName, int page, int total) {
        PageProgress progress = new PageProgress(fileName, page, total);
        // The phase is decided on the calling thread, and only the editor changes go through
        // runLater onto the FX thread.
        boolean pageWritten = started.pageWritten(page, total);
        Platform.runLater(
            () -> {
              editorState.startExternalActivityWithDetail(DocumentActivity.SAVING, progress);
              // With total 5, page 5 turns Stop off once; later reports find the phase already
              // FINISHING and leave it off.
              if (pageWritten) editorState.setApproved(false);
            });
      }
    };
  }
}
