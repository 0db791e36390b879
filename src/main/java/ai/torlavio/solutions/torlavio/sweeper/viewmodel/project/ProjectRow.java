/*
 * Holds the observable state of one row in the project list table. The row carries a key fixed at
 * construction, its name and page total, four per-state file counts, a status,
 * paused/enabled/archived flags, an outcome, a mask sheet, aimed and reviewed flags, and two
 * conditions that stop the project from starting. blockingMessage turns those two conditions into
 * at most one reason text, and totalCount and donePercent derive progress from the four counts.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplatesWait;

import java.util.Optional;
import java.util.OptionalInt;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;

/**
 * Obserwowalny wiersz projektu w tabeli listy projektów.
 *
 * <p>Oczekiwanie na szablony i brak licencji na nakładki są trzymane osobno;
 * {@link #blockingMessage()} stawia oczekiwanie na szablony przed brakiem licencji.
 */
public class ProjectRow {

    /**
     * Set once by the constructor and exposed only through the Lombok getter; no setter exists.
     */
    @Getter
    private final String key;
    private final IntegerProperty totalPages = new SimpleIntegerProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final IntegerProperty waitingCount = new SimpleIntegerProperty();
    private final IntegerProperty reviewCount = new SimpleIntegerProperty();
    private final IntegerProperty completedCount = new SimpleIntegerProperty();
    private final IntegerProperty errorCount = new SimpleIntegerProperty();
    private final ObjectProperty<ProjectStatus> status = new SimpleObjectProperty<>();
    /**
     * Defaults: a new row is not paused, is enabled and is not archived.
     */
    private final BooleanProperty paused = new SimpleBooleanProperty(false);
    private final BooleanProperty enabled = new SimpleBooleanProperty(true);
    private final BooleanProperty archived = new SimpleBooleanProperty(false);
    /**
     * Null until setOutcome is called.
     */
    private final ObjectProperty<ProjectEntry> outcome = new SimpleObjectProperty<>();

    /** Arkusz masek projektu. */
    private final ObjectProperty<MaskSheet> maskSheet = new SimpleObjectProperty<>();

    /**
     * aimed, template and overlayNotLicensed have plain getters and setters but no property
     * accessor, so views cannot bind to them.
     */
    private final BooleanProperty aimed = new SimpleBooleanProperty();
    /**
     * Null means there is no template wait, and blockingMessage tests for exactly that.
     */
    private final ObjectProperty<TemplatesWait> template = new SimpleObjectProperty<>();

    /** Licencja nie obejmuje nakładek. */
    private final BooleanProperty overlayNotLicensed = new SimpleBooleanProperty();

    private final BooleanProperty reviewed = new SimpleBooleanProperty();

    /**
     * Only key, page total, name and status are set here. The four counts start at 0, so
     * donePercent is empty until a count is set.
     */
    public ProjectRow(String key, int totalPages, String name, ProjectStatus status) {
        this.key = key;
        this.totalPages.set(totalPages);
        this.name.set(name);
        this.status.set(status);
    }

    public ObjectProperty<MaskSheet> maskSheetProperty() {
        return maskSheet;
    }

    public MaskSheet getMaskSheet() {
        return maskSheet.get();
    }

    public void setMaskSheet(MaskSheet maskSheet) {
        this.maskSheet.set(maskSheet);
    }

    public boolean isAimed() {
        return aimed.get();
    }

    public void setAimed(boolean value) {
        aimed.set(value);
    }

    public TemplatesWait getTemplate() {
        return template.get();
    }

    public void setTemplate(TemplatesWait value) {
        template.set(value);
    }

    public boolean isOverlayNotLicensed() {
        return overlayNotLicensed.get();
    }

    public void setOverlayNotLicensed(boolean value) {
        overlayNotLicensed.set(value);
    }

    /**
     * Powód, dla którego projekt nie ruszy, albo pusto, gdy nic nie blokuje. Oczekiwanie na
     * szablony ma pierwszeństwo przed brakiem licencji na nakładki.
     */
    public Optional<String> blockingMessage() {
        // The template wait comes first, and its text is built by WaitMessages.messageFor.
        if (getTemplate() != null) {
            return Optional.of(WaitMessages.messageFor(getTemplate()));
        }
        // The text is a separate literal copy of the one in FileViewModel.processingStatus, so
        // changing one does not change the other.
        return isOverlayNotLicensed()
                ? Optional.of("Licencja nie obejmuje nakładek, więc silnik pomija ten projekt"
                        + " — pliki z folderu input/ ruszą, gdy licencja obejmie nakładki.")
                : Optional.empty();
    }

    public IntegerProperty totalPagesProperty() {
        return totalPages;
    }

    public int getTotalPages() {
        return totalPages.get();
    }

    public void setTotalPages(int totalPages) {
        this.totalPages.set(totalPages);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public BooleanProperty pausedProperty() {
        return paused;
    }

    public boolean isPaused() {
        return paused.get();
    }

    public void setPaused(boolean paused) {
        this.paused.set(paused);
    }

    public BooleanProperty enabledProperty() {
        return enabled;
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    public BooleanProperty archivedProperty() {
        return archived;
    }

    public boolean isArchived() {
        return archived.get();
    }

    public void setArchived(boolean archived) {
        this.archived.set(archived);
    }

    public IntegerProperty waitingCountProperty() {
        return waitingCount;
    }

    public int getWaitingCount() {
        return waitingCount.get();
    }

    public void setWaitingCount(int waitingCount) {
        this.waitingCount.set(waitingCount);
    }

    public IntegerProperty reviewCountProperty() {
        return reviewCount;
    }

    public int getReviewCount() {
        return reviewCount.get();
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount.set(reviewCount);
    }

    public IntegerProperty completedCountProperty() {
        return completedCount;
    }

    public int getCompletedCount() {
        return completedCount.get();
    }

    public void setCompletedCount(int completedCount) {
        this.completedCount.set(completedCount);
    }

    public IntegerProperty errorCountProperty() {
        return errorCount;
    }

    public int getErrorCount() {
        return errorCount.get();
    }

    public void setErrorCount(int errorCount) {
        this.errorCount.set(errorCount);
    }

    public ObjectProperty<ProjectStatus> statusProperty() {
        return status;
    }

    public ProjectStatus getStatus() {
        return status.get();
    }

    public void setStatus(ProjectStatus status) {
        this.status.set(status);
    }

    public ObjectProperty<ProjectEntry> outcomeProperty() {
        return outcome;
    }

    public ProjectEntry getOutcome() {
        return outcome.get();
    }

    public void setOutcome(ProjectEntry outcome) {
        this.outcome.set(outcome);
    }

    public BooleanProperty reviewedProperty() {
        return reviewed;
    }

    public boolean isReviewed() {
        return reviewed.get();
    }

    public void setReviewed(boolean reviewed) {
        this.reviewed.set(reviewed);
    }

    /** Suma licznikow - mianownik postepu. */
    public int totalCount() {
        // Sum of the waiting, review, completed and error counts. donePercent uses it as the
        // denominator.
        return getWaitingCount() + getReviewCount() + getCompletedCount() + getErrorCount();
    }

    /** Procent gotowych 0-100 albo puste przy 0/0 - brak pracy nie dzieli przez zero. */
    public OptionalInt donePercent() {
        // Worked examples: completed 1 with waiting 2 gives 1*100/3 = 33.33, rounded to 33;
        // completed 2 with errors 1 gives 66.67, rounded to 67.
        int total = totalCount();
        // A zero total returns empty instead of dividing by zero, so the view can show no
        // percentage for a project with no files.
        return total == 0
                ? OptionalInt.empty()
                : OptionalInt.of(Math.round(getCompletedCount() * 100f / total));
    }
}
