/*
 * Decides whether mask-sheet automation can run, yielding one of four outcomes. It is disabled
 * without the entitlement, missing when no sheet in the library has the requested id, and risky
 * when the built automation reports an untouched-pages risk the caller has not accepted; otherwise
 * it is resolved. The checks run in that order, so a missing entitlement hides a missing sheet.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetMode;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetUsage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.OutsidePagePolicy;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.UntouchedPagesRisk;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.MaskSheetAutomation;

import java.util.List;
import java.util.Optional;

public sealed interface MaskSheetAutomationOutcome {

    record Disabled() implements MaskSheetAutomationOutcome {}

    record MissingSheet(String sheetId) implements MaskSheetAutomationOutcome {}

    record Resolved(MaskSheetAutomation automation) implements MaskSheetAutomationOutcome {}

    record RiskyResolved(MaskSheetAutomation automation, UntouchedPagesRisk risk)
            implements MaskSheetAutomationOutcome {}

    static MaskSheetAutomationOutcome resolve(
            List<MaskSheet> library, String sheetId, MaskSheetMode mode, OutsidePagePolicy outsidePage,
            boolean allowTemplates, MaskSheetUsage untouched, Entitlements entitlements, boolean acceptRisk) {
        if (entitlements == null || !entitlements.has(Entitlement.MASK_SHEET_USE)) {
            return new Disabled();
        }
        // If the library holds duplicates, the first sheet whose id equals sheetId wins.
        MaskSheet sheet = library.stream()
                .filter(candidate -> candidate.id().equals(sheetId)).findFirst().orElse(null);
        if (sheet == null) {
            return new MissingSheet(sheetId);
        }

        MaskSheetAutomation automation = new MaskSheetAutomation(
                sheetId, sheet, mode, outsidePage, allowTemplates, untouched);
        Optional<UntouchedPagesRisk> risk = automation.untouchedPagesRisk();
        // acceptRisk only suppresses the warning; the same automation is returned as Resolved
        // either way.
        if (risk.isPresent() && !acceptRisk) {
            return new RiskyResolved(automation, risk.get());
        }
        return new Resolved(automation);
    }
}
