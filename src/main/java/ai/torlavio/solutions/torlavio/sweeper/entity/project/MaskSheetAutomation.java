package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.BatchUsage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.FittedOnceUsage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetMode;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetUsage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.OutsidePagePolicy;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.UntouchedPagesRisk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;
import java.util.Optional;

/**
 * A project automated with a mask sheet.
 *
 * @param mode           how the sheet is applied; {@link MaskSheetMode#ADDITIVE} when not given
 * @param outsidePages   what happens to pages outside the sheet;
 *                       {@link OutsidePagePolicy#ENGINE_DECIDES} when not given
 * @param repeatsPagePattern whether the sheet's page pattern repeats over the following pages
 * @param usage          how the sheet is used; a {@link BatchUsage} when not given
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MaskSheetAutomation(
        String sheetId,
        MaskSheet sheet,
        MaskSheetMode mode,
        OutsidePagePolicy outsidePages,
        boolean repeatsPagePattern,
        MaskSheetUsage usage) implements ProjectAutomation {

    public MaskSheetAutomation {
        // Nulls are replaced here, so the getters never return null for mode, outside-page policy
        // or usage.
        mode = mode == null ? MaskSheetMode.ADDITIVE : mode;
        outsidePages = outsidePages == null ? OutsidePagePolicy.ENGINE_DECIDES : outsidePages;
        usage = usage == null ? new BatchUsage() : usage;
    }

    /** This automation with a different usage. */
    public MaskSheetAutomation withUsage(MaskSheetUsage newUsage) {
        return new MaskSheetAutomation(sheetId, sheet, mode, outsidePages, repeatsPagePattern,
                newUsage);
    }

    /** Whether some page can go out with nothing masked on it. */
    public boolean letsUntouchedPagesOut() {
        return untouchedPagesRisk().isPresent();
    }

    /**
     * The named form of {@link #letsUntouchedPagesOut()}: the risk the mode and outside-page policy
     * amount to, or empty when there is none.
     */
    public Optional<UntouchedPagesRisk> untouchedPagesRisk() {
        // The risk is worked out from the mode and the outside-page policy alone; the sheet and
        // its usage play no part.
        return UntouchedPagesRisk.of(mode, outsidePages);
    }

    /**
     * The usage to keep when {@code chosen} is fitted-once for this same sheet: this automation's
     * usage if it is an aimed fitted-once usage, else {@code chosen}.
     *
     * @param chosen     the newly chosen usage
     * @param newSheetId the id of the sheet chosen now
     * @return {@code chosen}, or this automation's aimed usage
     */
    public MaskSheetUsage keepAim(MaskSheetUsage chosen, String newSheetId) {
        // Only a fitted-once choice for the same sheet can keep the earlier aim; any other choice,
        // or a different sheet id, replaces it. Two null sheet ids count as the same sheet.
        if (!(chosen instanceof FittedOnceUsage) || !Objects.equals(sheetId, newSheetId)) {
            return chosen;
        }
        // An aimed fitted-once usage is kept so that reselecting the same sheet does not lose its
        // aim; an unaimed one is replaced by the new choice.
        return usage instanceof FittedOnceUsage aimed && aimed.isAimed() ? usage : chosen;
    }
}
