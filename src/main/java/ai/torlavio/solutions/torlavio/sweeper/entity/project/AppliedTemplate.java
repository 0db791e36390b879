package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetMode;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One template ticked on the template step.
 *
 * <p>{@code findings} is how pages of this template are masked; a missing
 * value reads as {@link MaskSheetMode#SHEET_ONLY}.
 *
 * <p>{@code @JsonIgnoreProperties(ignoreUnknown = true)}: fields this
 * version does not know are skipped when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AppliedTemplate(String code, MaskSheetMode findings) {

    /**
     * Runs for Jackson reads too, so a stored template without the findings field comes back as
     * SHEET_ONLY instead of null.
     */
    public AppliedTemplate {
        if (findings == null)
            findings = MaskSheetMode.SHEET_ONLY;
    }

    /**
     * A template just ticked, masked with {@link MaskSheetMode#SHEET_ONLY}.
     */
    public static AppliedTemplate newlyTicked(String code) {
        // Matches what a missing findings value reads as, so a fresh tick and an old stored one
        // behave alike.
        return new AppliedTemplate(code, MaskSheetMode.SHEET_ONLY);
    }

}
