/*
 * Holds the observable state of one file row in the results list: protection mode, review rule,
 * counts, an aimed flag, a note, the current processing step and a list of batch jobs, all for
 * JavaFX binding. It also derives what the row may do. buildSnapshot feeds one BatchJobEntity and
 * its ProjectFileRecord through aimAvailability, primaryActionFor, revertAvailability, removalInfo
 * and requeueCheck, and packs the results into one FileActions. requeueCheck reads the file names
 * recorded by markRequeueing, so a name must be removed with clearRequeueing once its request
 * ends, or the row keeps reporting it as returning to the queue. processingStatus picks a
 * ProgressInfo variant from a BatchState, the step property, a template wait and a licence flag.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchJobEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProtectionMode;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ReviewRule;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplatesWait;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.FileStep;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;

/**
 * Obserwowalny stan pliku na karcie listy plików wyników.
 */
public class FileViewModel {

    /**
     * Both start as null, and neither setter rejects null, so callers must expect null from the
     * getters until a value is set.
     */
    private final ObjectProperty<ProtectionMode> protectionMode = new SimpleObjectProperty<>();
    private final ObjectProperty<ReviewRule> reviewRule = new SimpleObjectProperty<>();

    /**
     * The count fields start at 0, and their setters store any int as given.
     */
    private final IntegerProperty queuedCount = new SimpleIntegerProperty();

    private final IntegerProperty scanningCount = new SimpleIntegerProperty();

    private final IntegerProperty reviewCount = new SimpleIntegerProperty();
    private final IntegerProperty errorCount = new SimpleIntegerProperty();

    /**
     * Per-file aimed flag, false by default. aimAvailability does not read it; it reads the flag
     * on ProjectFileRecord instead.
     */
    private final BooleanProperty aimed = new SimpleBooleanProperty();

    /** Treść notatki przy pliku. Pusta, gdy plik nie dostał notatki. */
    private final StringProperty note = new SimpleStringProperty("");

    /** Co dzieje się z plikiem teraz. */
    private final ObjectProperty<FileStep> step = new SimpleObjectProperty<>(FileStep.PREPARING);

    private final IntegerProperty reviewedCount = new SimpleIntegerProperty();

    private final IntegerProperty skippedCount = new SimpleIntegerProperty();

    /**
     * Backing list for jobsView. Changes made through replaceJobs or addJob reach listeners on the
     * read-only view.
     */
    private final ObservableList<BatchJobEntity> jobs = FXCollections.observableArrayList();

    /** Pliki, dla których trwa już żądanie ponowienia. */
    private final Set<String> requeueingFiles = new HashSet<>();

    /**
     * Widok listy tylko do odczytu; zmieniają ją wyłącznie {@link #replaceJobs} i {@link #addJob}.
     */
    @Getter
    private final ObservableList<BatchJobEntity> jobsView = FXCollections.unmodifiableObservableList(jobs);

    public ObjectProperty<ProtectionMode> protectionModeProperty() {
        return protectionMode;
    }

    public ProtectionMode getProtectionMode() {
        return protectionMode.get();
    }

    public void setProtectionMode(ProtectionMode mode) {
        protectionMode.set(mode);
    }

    public ObjectProperty<ReviewRule> reviewRuleProperty() {
        return reviewRule;
    }

    public ReviewRule getReviewRule() {
        return reviewRule.get();
    }

    public void setReviewRule(ReviewRule rule) {
        reviewRule.set(rule);
    }

    public IntegerProperty queuedCountProperty() {
        return queuedCount;
    }

    public int getQueuedCount() {
        return queuedCount.get();
    }

    public void setQueuedCount(int value) {
        queuedCount.set(value);
    }

    public IntegerProperty scanningCountProperty() {
        return scanningCount;
    }

    public int getScanningCount() {
        return scanningCount.get();
    }

    public void setScanningCount(int value) {
        scanningCount.set(value);
    }

    public IntegerProperty reviewCountProperty() {
        return reviewCount;
    }

    public int getReviewCount() {
        return reviewCount.get();
    }

    public void setReviewCount(int value) {
        reviewCount.set(value);
    }

    public IntegerProperty errorCountProperty() {
        return errorCount;
    }

    public int getErrorCount() {
        return errorCount.get();
    }

    public void setErrorCount(int value) {
        errorCount.set(value);
    }

    public BooleanProperty aimedProperty() {
        return aimed;
    }

    public boolean isAimed() {
        return aimed.get();
    }

    public void setAimed(boolean value) {
        aimed.set(value);
    }

    public StringProperty noteProperty() {
        return note;
    }

    public String getNote() {
        return note.get();
    }

    public void setNote(String value) {
        // Null is stored as an empty string, so getNote never returns null.
        note.set(value == null ? "" : value);
    }

    public ObjectProperty<FileStep> stepProperty() {
        return step;
    }

    public FileStep getStep() {
        return step.get();
    }

    public void setStep(FileStep value) {
        // A null step is rejected with a NullPointerException, and the initial value is PREPARING,
        // so getStep never returns null. processingStatus relies on this for SCANNING rows.
        step.set(Objects.requireNonNull(value, "step"));
    }

    public IntegerProperty reviewedCountProperty() {
        return reviewedCount;
    }

    public int getReviewedCount() {
        return reviewedCount.get();
    }

    public void setReviewedCount(int value) {
        reviewedCount.set(value);
    }

    public IntegerProperty skippedCountProperty() {
        return skippedCount;
    }

    public int getSkippedCount() {
        return skippedCount.get();
    }

    public void setSkippedCount(int value) {
        skippedCount.set(value);
    }

    /** Zastępuje całą listę jobów. */
    public void replaceJobs(List<BatchJobEntity> list) {
        // A null list throws before the current jobs are touched. Otherwise setAll swaps the whole
        // contents in a single change.
        jobs.setAll(Objects.requireNonNull(list, "jobs"));
    }

    /**
     * @see #replaceJobs
     */
    public void addJob(BatchJobEntity job) {
        // Null is rejected. The same job may be added more than once, because the backing store is
        // a list.
        jobs.add(Objects.requireNonNull(job, "job"));
    }

    /**
     * Czy wynik pliku da się odtworzyć z kopii roboczej. {@code archiveKept} mówi, czy kopia
     * o danym identyfikatorze jest jeszcze przechowywana.
     */
    RetryTarget revertAvailability(BatchJobEntity job, ProjectFileRecord record,
                                          Predicate<String> archiveKept) {
        // The checks run in a fixed order, and the first one that fails decides the reason. For
        // example, a PENDING job with a null record gets the "not yet processed" reason, not the
        // "no history" one.
        if (job.getState() != BatchState.DONE) {
            return new RetryTarget.NamedRetryTarget("Plik nie został jeszcze zanonimizowany.");
        }
        if (record == null) {
            return new RetryTarget.NamedRetryTarget("Program nie zapisał historii tego pliku.");
        }
        // The archive check is reached only when archiveId is non-null, so the predicate is never
        // called with null.
        if (record.archiveId() == null) {
            return new RetryTarget.NamedRetryTarget("Kopia robocza tego pliku nie została zachowana, "
                    + "więc nie ma z czego go odtworzyć. Sam plik wynikowy jest nienaruszony.");
        }
        if (!archiveKept.test(record.archiveId())) {
            return new RetryTarget.NamedRetryTarget("Kopia robocza nie jest już przechowywana — "
                    + "wypadła z historii projektu po przekroczeniu jej limitu.");
        }
        // A NoRetryTarget result means that none of the four blocking reasons applied.
        return new RetryTarget.NoRetryTarget();
    }

    /**
     * Opisuje, co zostanie usunięte razem z plikiem; tekst zależy od stanu pliku.
     */
    public RowTarget removalInfo(BatchJobEntity job) {
        // This switch expression has no default, so each BatchState constant needs its own case
        // here. Only SCANNING maps to a SecondaryTarget; every other state gives a PrimaryTarget
        // with its own text.
        return switch (job.getState()) {
            case SCANNING -> new RowTarget.SecondaryTarget("Plik jest właśnie przetwarzany.");
            case PENDING -> new RowTarget.PrimaryTarget("zniknie z kolejki, a jego kopia w folderze "
                    + "wejściowym projektu zostanie usunięta. Oryginał wybrany z dysku zostaje "
                    + "na swoim miejscu.");
            case AWAITING_REVIEW -> new RowTarget.PrimaryTarget("czeka na przegląd i zostanie usunięty "
                    + "razem z zapisanym skanem — ponowne rozpoznawanie tekstu nie odtworzy "
                    + "tego wyniku.");
            case DONE -> new RowTarget.PrimaryTarget("jest gotowym plikiem wyjściowym i nie ma drugiego "
                    + "takiego egzemplarza. Kopia robocza zostaje w historii projektu, o ile "
                    + "nie wypadła z niej po przekroczeniu limitu.");
            case ERROR -> new RowTarget.PrimaryTarget("zostanie usunięty razem z notatką o błędzie, "
                    + "która przy nim leży.");
        };
    }

    /**
     * Etykieta i podpowiedź przycisku dopasowania nakładki.
     */
    FileNameCheck aimAvailability(BatchJobEntity job, ProjectFileRecord record,
                                  boolean licensed, boolean bundled) {
        // Any one of these four conditions hides the button. Example: licensed and bundled are
        // both true and the job is PENDING, but DocumentTypes.isBinaryPath returns false for its
        // file name, so the result is UnnamedFile.
        if (!licensed || !bundled
                || job.getState() != BatchState.PENDING
                || !DocumentTypes.isBinaryPath(job.getFileName())) {
            return new FileNameCheck.UnnamedFile();
        }
        // A null record counts as not aimed and gets the first-time label. Only a record with
        // isAimed true gets the label for changing an existing fit.
        return record != null && record.isAimed()
                ? new FileNameCheck.PrefixSuffix("Popraw", "Zmień zapisane dopasowanie nakładki na tym pliku")
                : new FileNameCheck.PrefixSuffix("Dopasuj",
                "Ustaw nakładkę na tym pliku; przetworzy go silnik w swojej kolejności");
    }

    /**
     * Zaznacza, że dla pliku trwa żądanie ponowienia.
     */
    public void markRequeueing(String fileName) {
        // The store is a set, so marking the same name twice equals marking it once, and a single
        // clearRequeueing removes it.
        requeueingFiles.add(fileName);
    }

    public void clearRequeueing(String fileName) {
        requeueingFiles.remove(fileName);
    }

    /**
     * Czy wiersz z błędem można odesłać do kolejki. Czyszczenie lub usuwanie projektu ma
     * pierwszeństwo przed trwającym już ponowieniem.
     */
    RetryOption requeueCheck(BatchJobEntity job, boolean projectDeletingTransition) {
        // Rows that are not in ERROR return RequeueRetry at once, before the project transition or
        // the requeueing set is checked.
        if (job.getState() != BatchState.ERROR) {
            return new RetryOption.RequeueRetry();
        }
        // The project transition is checked before the requeueing set. A file that is already
        // being requeued therefore still reports the cleanup or deletion reason.
        if (projectDeletingTransition) {
            return new RetryOption.CustomRetry("Trwa czyszczenie albo usuwanie tego projektu.");
        }
        return requeueingFiles.contains(job.getFileName())
                ? new RetryOption.CustomRetry("Ten plik właśnie wraca do kolejki.")
                : new RetryOption.PlainRetry();
    }

    /**
     * Składa komplet akcji dla wiersza pliku.
     */
    public FileActions buildSnapshot(BatchJobEntity job, ProjectFileRecord record,
                                     Predicate<String> bundledLookup,
                                     boolean licensed, boolean bundled,
                                     boolean projectDeletingTransition) {
        // The aim result is computed once and used both for the primary action and as a
        // FileActions field, so the button and the primary action always agree.
        FileNameCheck aim = aimAvailability(job, record, licensed, bundled);
        // The arguments are positional record components, and their order must match the
        // FileActions declaration.
        return new FileActions(primaryActionFor(job, aim),
                revertAvailability(job, record, bundledLookup),
                removalInfo(job),
                aim,
                requeueCheck(job, projectDeletingTransition));
    }

    FilePrimaryAction primaryActionFor(BatchJobEntity job, FileNameCheck aim) {
        return switch (job.getState()) {
            case SCANNING, ERROR -> FilePrimaryAction.NONE;
            // PENDING yields AIM only when aimAvailability returned a PrefixSuffix, that is when
            // the project is licensed and bundled and the file has a binary path; otherwise the
            // row has no primary action.
            case PENDING -> aim instanceof FileNameCheck.PrefixSuffix
                    ? FilePrimaryAction.AIM : FilePrimaryAction.NONE;
            case AWAITING_REVIEW -> FilePrimaryAction.REVIEW;
            case DONE -> FilePrimaryAction.OPEN;
        };
    }

    /**
     * Stan przetwarzania pliku do pokazania w wierszu.
     */
    public ProgressInfo processingStatus(BatchState state, boolean siblingRunActive,
                                         TemplatesWait templateWait, boolean overlayUnlicensed) {
        // A SCANNING row shows this view model's step, not the batch state.
        if (state == BatchState.SCANNING) {
            return new ProgressInfo.FileProgress(getStep());
        }
        // DONE, ERROR and AWAITING_REVIEW all return BatchProgress carrying their state. Only
        // PENDING goes on to the checks below.
        if (state != BatchState.PENDING) {
            return new ProgressInfo.BatchProgress(state);
        }
        // For PENDING rows a template wait outranks the missing overlay licence. Example:
        // templateWait is non-null and overlayUnlicensed is true, so the template wait message is
        // shown.
        if (templateWait != null) {
            return new ProgressInfo.MessageProgress(WaitMessages.messageFor(templateWait));
        }
        if (overlayUnlicensed) {
            return new ProgressInfo.MessageProgress("Licencja nie obejmuje nakładek, więc silnik"
                    + " pomija ten projekt — pliki z folderu input/ ruszą, gdy licencja obejmie"
                    + " nakładki.");
        }
        // When no blocker applies, an active sibling run gives IdleProgress; otherwise the row
        // shows BatchProgress for PENDING.
        return siblingRunActive
                ? new ProgressInfo.IdleProgress()
                : new ProgressInfo.BatchProgress(state);
    }
}
