package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetCatalog;

import java.util.Optional;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * The sheet the open document was read by, resolved from the document's trace with the
 * host's project sheet to fall back on.
 */
@RequiredArgsConstructor
class MaskSheetOnDocument {

    private final MaskSheetCatalog catalog;
    private final Supplier<Optional<MaskSheet>> projectSheet;

    Optional<MaskSheet> resolve(EditorController editor) {
        // The project sheet is read on every call, so it reflects whatever the supplier currently
        // yields.
        return catalog.resolveSummary(editor.getSession().getEntity().getMaskSheetTrace(), projectSheet.get());
    }
}
