package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Lays a project's mask sheet over a document in an unattended run.
 */
@Slf4j
@RequiredArgsConstructor
public class MaskSheetBatch {

    private final MaskSheetCatalog catalog;
    private final MaskSheetApplier applier;

    public boolean acceptsFile(String fileAbsolutePath) {
        return catalog.hasSheet(fileAbsolutePath);
    }

    /**
     * Whether the saved sheet of that id was changed outside the program: its file did not match
     * its seal when the user's sheets were last read.
     */
    public boolean knowsSheet(String sheetId) {
        return catalog.hasSheet(sheetId);
    }

    /**
     * Applies the project's sheet with the fit its recipe carries.
     */
    public MaskSheetStats applyUnattended(DocumentEntity document, String fileAbsolutePath,
                                          ProjectEntity project) {
        return applyWithFit(document, fileAbsolutePath, project, null);
    }

    /**
     * Applies the project's sheet under the given fit, or under the recipe's fit when none is given.
     */
    public MaskSheetStats applyWithFit(DocumentEntity document, String fileAbsolutePath,
                                       ProjectEntity project, MaskSheetFit fit) {
        return applyToFile(document, fileAbsolutePath, project, fit, false);
    }

    /**
     * Applies the project's sheet to one file; only binary files are covered.
     *
     * @param checkTurnedPages whether pages lying the other way are looked for even when a fit is given
     */
    public MaskSheetStats applyToFile(DocumentEntity document, String fileAbsolutePath,
                                      ProjectEntity project, MaskSheetFit fit, boolean checkTurnedPages) {
        // A path that is not binary gets empty stats and is never laid on, even when the project
        // has a sheet.
        if (!DocumentTypes.isBinaryPath(fileAbsolutePath)) {
            return MaskSheetStats.empty();
        }
        var automationOpt = project.config().maskSheet();
        if (automationOpt.isEmpty()) {
            return MaskSheetStats.empty();
        }
        var automation = automationOpt.get();
        // A sheet carried by the automation is used as it is; otherwise it is looked up by id
        var sheet = automation.sheet() != null ? automation.sheet()
                : catalog.findSheet(automation.sheetId()).orElseThrow(() -> new MaskSheetUnavailableException(
                "Nakładka nadana temu projektowi nie istnieje (" + automation.sheetId() + "). "
                        + "Plik nie został przetworzony, żeby nie wyszedł z mniejszym zakryciem, niż ustawiono."));
        // Without a given fit the one the project's usage carries for unattended runs is taken
        var usedFit = fit != null ? fit
                : automation.usage().unattendedFit()
                .orElseThrow(() -> new MaskSheetUnavailableException(
                        "Projekt jest ustawiony na dopasowywanie każdego pliku osobno, a ten plik nie został dopasowany."));
        var stats = applier.applySheet(document, sheet, automation.mode(), automation.outsidePages(),
                automation.repeatsPagePattern(), usedFit);
        log.info("Batch: sheet '{}' covered {} page(s) of this file, left {} outside.",
                sheet.name(), stats.dropped(), stats.unplaced());
        // Turned pages are looked for whenever the recipe's fit was used, or when the caller asks
        // for it; otherwise the caller's own aim is taken as it is.
        if (fit == null || checkTurnedPages) {
            var turned = pagesTurnedAgainstSheet(document, sheet, automation.repeatsPagePattern(), usedFit);
            if (!turned.isEmpty()) {
                log.info("Batch: page(s) {} lie the other way, upright against sideways, than sheet '{}'"
                        + " is aimed for by an aim nobody made on this file; the file goes to review.",
                        turned, sheet.name());
                // The boxes are already stamped at this point; the check only marks the stats, it
                // does not undo the laying.
                return stats.withCorrected(true);
            }
        }
        return stats;
    }

    /**
     * One-based numbers of the pages that lie the other way, upright against sideways, from
     * how the fit aims the sheet.
     */
    private static List<Integer> pagesTurnedAgainstSheet(DocumentEntity document, MaskSheet sheet,
                                                         boolean repeatsPagePattern, MaskSheetFit fit) {
        var turnsTheSheetSideways = fit.turnsTheSheetSideways();
        return document.getPages().stream()
                .map(PageGroup::getPage)
                .map(document::canvasOf)
                .flatMap(Optional::stream)
                .filter(canvas -> sheet.liesTheOtherWayOn(canvas, repeatsPagePattern, turnsTheSheetSideways))
                .map(canvas -> canvas.page() + 1)
                .toList();
    }
}
