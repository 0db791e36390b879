package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.EdgeRule;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Every window the aiming screen can show: the mask sheet, its template regions, or both.
 *
 * <p>Both fits are kept here, and one history steps over the two together, so undo and redo
 * always bring the pair back to something that was shown.
 */
final class AimedFits {

    /**
     * Kept in the order given; the first one is the window on screen at the start, so an empty
     * list fails in the constructor at get(0).
     */
    private final List<AimSubject> subjects;
    // Every subject's fit at the aim it was opened with.
    private final Map<AimKind, MaskSheetFit> shownAtStart = new EnumMap<>(AimKind.class);
    // The fit each subject is at now.
    private final Map<AimKind, MaskSheetFit> fits = new EnumMap<>(AimKind.class);
    /**
     * Each entry is an immutable copy of both fits; entry 0 is the opening pair, so the history is
     * never empty and undo can always reach the start.
     */
    private final List<Map<AimKind, MaskSheetFit>> history = new ArrayList<>();
    /**
     * Index of the entry matching the current fits as last remembered; stays within
     * 0..history.size()-1.
     */
    private int historyAt;
    // The window on screen.
    private AimSubject active;

    AimedFits(List<AimSubject> subjects) {
        this.subjects = List.copyOf(subjects);
        for (AimSubject subject : subjects) {
            shownAtStart.put(subject.kind(), shownAt(subject));
        }
        // Current fits start equal to the opening ones, so nothing counts as moved until set() is
        // called.
        fits.putAll(shownAtStart);
        history.add(snapshot());
        this.active = subjects.get(0);
    }

    /** The window the screen is looking at right now. */
    AimSubject active() {
        return active;
    }

    /** The other window, for the one-click switch -- empty on a screen that was given only one. */
    Optional<AimSubject> other() {
        // Compares by identity, so with two subjects this is the one not on screen, and with one
        // it is empty.
        return subjects.stream().filter(subject -> subject != active).findFirst();
    }

    Optional<AimSubject.Sheet> sheet() {
        return subjectOf(AimSubject.Sheet.class);
    }

    Optional<AimSubject.Templates> templates() {
        return subjectOf(AimSubject.Templates.class);
    }

    private <T extends AimSubject> Optional<T> subjectOf(Class<T> type) {
        return subjects.stream().filter(type::isInstance).map(type::cast).findFirst();
    }

    /** Only a screen handed more than one window offers the switch. */
    boolean offersSwitch() {
        return subjects.size() > 1;
    }

    /** The fit the screen is looking at right now. */
    MaskSheetFit fit() {
        return fits.get(active.kind());
    }

    /** Any window's fit. */
    MaskSheetFit fitOf(AimKind kind) {
        return fits.get(kind);
    }

    /** {@code fit} is the window on screen's move; the others are left wherever they already sit. */
    void set(MaskSheetFit fit) {
        // Changes only the current fit; history is not touched until remember() is called.
        fits.put(active.kind(), fit);
    }

    /** Brings the window of {@code kind} on screen; throws when this screen was given none. */
    void switchTo(AimKind kind) {
        // Takes the first subject of that kind; other() still works by identity, so two subjects
        // of one kind would leave the switch pointing at the first.
        active = subjects.stream().filter(subject -> subject.kind() == kind).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("This screen was given no " + kind + " to move."));
    }

    /**
     * The approved aims. A window counts when it was moved, or when its saved aim does not cut at
     * the edges. When none counts, the active window's fit is approved.
     */
    ApprovedAims approved() {
        Map<AimKind, MaskSheetFit> approved = new EnumMap<>(AimKind.class);
        // A window that was left alone but opened with a pressing aim still counts, because its
        // shown fit was cut at the edges and differs from what it was saved with.
        subjects.stream()
                .filter(subject -> moved(subject) || savedPressing(subject.kind()))
                .forEach(subject -> approved.put(subject.kind(), fitOf(subject.kind())));
        // Guarantees the result always holds at least one fit, even when nothing moved and every
        // saved aim cuts.
        if (approved.isEmpty()) {
            approved.put(active.kind(), fit());
        }
        return new ApprovedAims(approved);
    }

    /** Whether no window was moved at all. */
    boolean untouched() {
        return subjects.stream().noneMatch(this::moved);
    }

    /** Whether this window was moved away from where it opened. */
    private boolean moved(AimSubject subject) {
        // Uses sameAimAs rather than equals, so fits that differ only in ways that do not change
        // the aim are not counted as moves.
        return !fitOf(subject.kind()).sameAimAs(shownAtStart.get(subject.kind()));
    }

    MaskSheetFit shownAtStart() {
        return shownAtStart.get(active.kind());
    }

    /**
     * What the sheet's current fit covers less than a pressing aim would; empty on a screen that
     * has no sheet, or whose sheet's saved aim cuts at the edges.
     */
    List<String> sheetCoversLessThanSaved(List<PageCanvas> pages) {
        // Empty when there is no sheet, or when its saved aim already cuts and there is nothing
        // more to compare against.
        return sheet().filter(found -> savedPressing(AimKind.SHEET))
                .map(found -> fitOf(AimKind.SHEET).coversLessThanPressing(
                        found.plan(), pages, found.repeatsPagePattern()))
                .orElse(List.of());
    }

    /** Whether a window of this kind was opened with an aim that does not cut at the edges. */
    boolean savedPressing(AimKind kind) {
        return subjects.stream()
                .filter(subject -> subject.kind() == kind)
                .anyMatch(subject -> !subject.startingAim().cutsAtEdges());
    }

    // The aim it was given, cut at the edges, with its plan read.
    private static MaskSheetFit shownAt(AimSubject subject) {
        // Every window opens cut at the edges, whatever edge rule was saved; savedPressing()
        // remembers that the saved rule was different.
        return subject.startingAim().withEdges(EdgeRule.CUT).withPapersRead(subject.plan(), subject.repeatsPagePattern());
    }

    private Map<AimKind, MaskSheetFit> snapshot() {
        return Map.copyOf(fits);
    }

    /** Records the current pair, unless it is the one already remembered. */
    void remember() {
        Map<AimKind, MaskSheetFit> now = snapshot();
        // Without this check, repeated calls with no change would add steps that undo nothing.
        if (history.get(historyAt).equals(now)) {
            return;
        }
        // A move made after going back replaces what it went back from.
        while (history.size() > historyAt + 1) {
            history.remove(history.size() - 1);
        }
        history.add(now);
        historyAt = history.size() - 1;
    }

    boolean canStep(int direction) {
        int next = historyAt + direction;
        return next >= 0 && next < history.size();
    }

    /** Moves along the one history, bringing both windows back together. */
    void step(int direction) {
        // Stepping past either end does nothing, so callers may step without first calling
        // canStep.
        if (!canStep(direction)) {
            return;
        }
        historyAt += direction;
        Map<AimKind, MaskSheetFit> stepped = history.get(historyAt);
        // When the step leaves the window on screen as it is but moves the other one, bring the
        // other one on screen.
        if (stepped.get(active.kind()).equals(fit())) {
            other().filter(subject -> !stepped.get(subject.kind()).equals(fits.get(subject.kind())))
                    .ifPresent(subject -> active = subject);
        }
        // Both windows are restored together, including the one not on screen.
        fits.putAll(stepped);
    }
}
