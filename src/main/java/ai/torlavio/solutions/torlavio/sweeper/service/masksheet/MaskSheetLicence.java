package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectConfig;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;

import java.util.Optional;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * The licence checks for mask sheets, in one place.
 */
@RequiredArgsConstructor
public class MaskSheetLicence {

    /**
     * Read on every check, so a change of licence takes effect without rebuilding this object.
     */
    private final Supplier<Entitlements> entitlements;

    /** Whether the current entitlements allow using mask sheets. */
    public boolean canUseMaskSheets() {
        return entitlements.get().has(Entitlement.MASK_SHEET_USE);
    }

    /**
     * Whether the project may be worked on: it has no mask sheet, or the licence allows using one.
     */
    public boolean allowsMaskSheet(ProjectEntity project) {
        // A project without a mask sheet is always allowed, whatever the licence.
        return project.config().maskSheet().isEmpty() || canUseMaskSheets();
    }

    /**
     * The licence wait, when the project has an approved mask sheet that the licence does not allow.
     */
    public Optional<MaskSheetWait> licenceWait(ProjectEntity project) {
        // Only an approved sheet produces a wait; an unapproved one does not, even when the
        // licence forbids it.
        return hasApprovedMaskSheet(project) && !canUseMaskSheets()
                ? Optional.of(MaskSheetWait.LICENCE)
                : Optional.empty();
    }

    public boolean hasApprovedMaskSheet(ProjectEntity project) {
        ProjectConfig config = project.config();
        return config.maskSheet().isPresent() && config.approved();
    }
}
