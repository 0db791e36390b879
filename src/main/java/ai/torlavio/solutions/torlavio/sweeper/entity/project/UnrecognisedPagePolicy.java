package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.EngineFindingVerdict;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.OutsidePagePolicy;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.UntouchedPagesRisk;

import java.util.Optional;

/**
 * What happens to pages none of the selected templates recognised. Each policy follows its
 * mask sheet counterpart.
 */
public enum UnrecognisedPagePolicy implements EngineFindingVerdict {
    /**
     * Its own description is kept because the wording for unrecognised pages differs from the
     * sheet counterpart's.
     */
    ENGINE_DECIDES(
            OutsidePagePolicy.ENGINE_DECIDES,
            "Strony, których żaden zaznaczony szablon nie rozpoznał, przechodzą standardowe skanowanie. " +
                    "Niepewne trafienia pozostają nierozstrzygnięte."),
    /**
     * Reuses its counterpart's description unchanged.
     */
    LEAVE_VISIBLE(
            OutsidePagePolicy.LEAVE_VISIBLE,
            OutsidePagePolicy.LEAVE_VISIBLE.description()),
    /**
     * Maps to reviewing the whole file, but forcesReview narrows this to files that mix page
     * kinds.
     */
    REVIEW_MIXED_FILE(
            OutsidePagePolicy.REVIEW_WHOLE_FILE,
            "Jeśli obok stron szablonu plik zawiera inne strony, cały plik trafia do ręcznej weryfikacji.");

    private final OutsidePagePolicy sheetCounterpart;
    private final String description;

    UnrecognisedPagePolicy(OutsidePagePolicy sheetCounterpart, String description) {
        this.sheetCounterpart = sheetCounterpart;
        this.description = description;
    }

    /**
     * The name shown comes from the sheet counterpart, so the two always display alike.
     */
    public String displayName() {
        return sheetCounterpart.displayName();
    }

    public String description() {
        return description;
    }

    /**
     * Verdicts are delegated, so this policy rejects exactly what its sheet counterpart rejects.
     */
    @Override
    public boolean rejects(BoxState state) {
        return sheetCounterpart.rejects(state);
    }

    @Override
    public boolean rejectsAnything() {
        return sheetCounterpart.rejectsAnything();
    }

    /** Forces review only for a file that mixes claimed and unrecognised pages, when the policy asks for it. */
    public boolean forcesReview(int claimedPages, int unrecognisedPages) {
        // A file that is all unrecognised, or all claimed, is never forced into review, e.g. (0,
        // 5) and (3, 0) give false while (3, 2) gives true.
        return sheetCounterpart.forcesReview() && claimedPages > 0 && unrecognisedPages > 0;
    }

    /** Only leaving pages visible leaves unrecognised pages untouched. */
    public Optional<UntouchedPagesRisk> untouchedPagesRisk() {
        return this == LEAVE_VISIBLE ? Optional.of(UntouchedPagesRisk.UNRECOGNISED_PAGES) : Optional.empty();
    }
}
