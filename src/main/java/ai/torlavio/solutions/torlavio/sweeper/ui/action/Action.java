package ai.torlavio.solutions.torlavio.sweeper.ui.action;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TextHitBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.BoxEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.HitGroupViewModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Jedna atomowa akcja na dokumencie — record z wartościami.
 *
 * <p>Każda akcja trzyma:
 * <ul>
 *   <li>typ ({@link ActionType})</li>
 *   <li>box annotation albo text annotation (docelowa)</li>
 *   <li>stan PRZED</li>
 *   <li>stan PO</li>
 * </ul>
 *
 * <p>Undo odwraca: ADD → REMOVE, REMOVE → ADD, STATE_CHANGE → przywraca previousState.
 * Redo powtarza: ADD → ADD, REMOVE → REMOVE, STATE_CHANGE → ustawia newState.
 */
public record Action(
        ActionType type,
        BoxAnnotation box,
        TextPositionAnnotation textAnnotation,
        BoxState previousState,
        BoxState newState
) implements ActionCommand {

    public Action(ActionType type, BoxAnnotation box, BoxState previousState, BoxState newState) {
        this(type, box, null, previousState, newState);
    }

    public Action(ActionType type, TextPositionAnnotation textAnnotation, BoxState previousState, BoxState newState) {
        this(type, null, textAnnotation, previousState, newState);
    }

    /** Zmiana stanu boxa albo tekstu; null dla innych rodzajów wpisu. */
    public static Action stateChange(BoxEntry ann, BoxState from, BoxState to) {
        // The match order matters: a box entry is recorded by its box annotation, a text entry by
        // its text annotation.
        if (ann instanceof AnnotationBox tsv) {
            return new Action(ActionType.STATE_CHANGE, tsv.annotation(), from, to);
        }
        if (ann instanceof TextHitBox text) {
            return new Action(ActionType.STATE_CHANGE, text.annotation(), from, to);
        }
        // Callers must handle null; tickAll skips such entries.
        return null;
    }

    /**
     * Akcja dla nadania wpisowi stanu {@code target}: anulowanie manualnego boxa to REMOVE,
     * odrzucenie części własnego trafienia zdejmuje ją z grupy, reszta to STATE_CHANGE.
     */
    public static ActionCommand tick(BoxEntry ann, BoxState target) {
        // Anulowanie manualnego = pełny REMOVE.
        if (target == BoxState.REJECTED
                && ann instanceof AnnotationBox tsv
                && tsv.isManual()) {
            // Before and after are the same state; REMOVE ignores them, and undo puts the box back
            // with the state it had.
            return new Action(ActionType.REMOVE, tsv.annotation(),
                    tsv.getState(), tsv.getState());
        }
        // Odrzucenie części własnego trafienia zdejmuje ją z całej grupy.
        var gained = ownHitSwitchedOff(ann, target);
        if (gained.isPresent()) {
            // A single rejected part still goes through the group, so the group is either shrunk
            // or removed as a whole.
            return takingOff(gained.get(), List.of(ann));
        }
        return stateChange(ann, ann.getState(), target);
    }

    /**
     * Jak {@link #tick}, ale dla wielu wpisów naraz: części jednej grupy własnego
     * trafienia dają jedną akcję na grupę. Wpisy już w stanie {@code target} są pomijane.
     */
    public static List<ActionCommand> tickAll(Stream<BoxEntry> reach, BoxState target) {
        var groups = new LinkedHashMap<HitGroupViewModel, List<BoxEntry>>();
        var others = new ArrayList<ActionCommand>();
        // Entries already in the target state create no action, so there are no empty undo steps.
        reach.filter(ann -> ann.getState() != target)
                .forEach(ann -> {
                    var group = ownHitSwitchedOff(ann, target);
                    if (group.isEmpty()) {
                        var one = tick(ann, target);
                        if (one != null) {
                            others.add(one);
                        }
                    } else {
                        // LinkedHashMap keeps groups in first-seen order, which makes the action
                        // order predictable.
                        groups.computeIfAbsent(group.get(), g -> new ArrayList<>()).add(ann);
                    }
                });
        // Akcje grup na końcu listy.
        groups.forEach((g, parts) -> others.add(takingOff(g, parts)));
        return others;
    }

    /** Grupa własnego trafienia, do której należy {@code box}, jeśli box jest odrzucany. */
    private static Optional<HitGroupViewModel> ownHitSwitchedOff(BoxEntry box, BoxState target) {
        // Only rejection of a part of an own hit group goes through the group; any other target or
        // owner uses the normal path.
        return target == BoxState.REJECTED
                && box.getParent() instanceof HitGroupViewModel group
                && group.isOwn()
                ? Optional.of(group) : Optional.empty();
    }

    /** Zdjęcie części z grupy: wszystkie części — usunięcie grupy, część — zastąpienie jej pomniejszoną. */
    private static ActionCommand takingOff(HitGroupViewModel group, List<BoxEntry> parts) {
        // Only text parts count as taken; other entry kinds in the list are dropped here.
        var allParts = parts.stream()
                .filter(TextHitBox.class::isInstance)
                .map(part -> ((TextHitBox) part).annotation())
                .toList();
        // Example: 2 of 3 parts taken makes a replacement without those two; 3 of 3 removes the
        // group.
        return allParts.size() < group.leafStream().count()
                ? new ReplaceOwnHitAction(group.hitGroup(), allParts)
                : new RemoveOwnHitAction(group.hitGroup());
    }


    @Override
    public void apply(DocumentTree documentEntityVM) {
        switch (type) {
            case ADD -> {
                // A missing box makes the step do nothing rather than fail.
                if (box != null) {
                    documentEntityVM.addBox(box);
                }
            }
            case REMOVE -> {
                if (box != null) {
                    var vm = documentEntityVM.findBox(box);
                    // If the box is no longer in the tree, nothing is removed.
                    if (vm != null) documentEntityVM.removeBox(vm);
                }
            }
            case STATE_CHANGE -> {
                var entry = findViewModel(documentEntityVM);
                if (entry != null) entry.setState(newState);
            }
        }
    }

    @Override
    public void undo(DocumentTree documentEntityVM) {
        switch (type) {
            case ADD -> {
                if (box != null) {
                    var vm = documentEntityVM.findBox(box);
                    if (vm != null) documentEntityVM.removeBox(vm);
                }
            }
            case REMOVE -> {
                if (box != null) {
                    documentEntityVM.addBox(box);
                }
            }
            case STATE_CHANGE -> {
                var entry = findViewModel(documentEntityVM);
                if (entry != null) entry.setState(previousState);
            }
        }
    }

    /**
     * The box annotation is checked before the text one; a record with neither has no target.
     */
    private BoxEntry findViewModel(DocumentTree documentEntityVM) {
        if (box != null) {
            return documentEntityVM.findBox(box);
        }
        if (textAnnotation != null) {
            return documentEntityVM.findTextHit(textAnnotation);
        }
        return null;
    }
}
