/*
 * Checks the mask-sheet path from drawing to laying. A sheet is built from the manually drawn box
 * on one measured page, saved to a sealed store in a temporary folder, and listed back. The
 * applier then lays it onto a page of another size, where the rectangle comes out scaled. The
 * other tests check that an editor session yields its drawn box after finishing editing, and that
 * the builder refuses a sheet with no boxes or a blank name.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetMode;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.OutsidePagePolicy;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSeal;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSecretProvider;
import ai.torlavio.solutions.torlavio.sweeper.service.project.NioFileVault;

import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A sheet drawn on one page, kept in the user's store and laid on another page; the editor's
 * session hands the save card the rectangles just drawn.
 */
class MaskSheetTest {

    /**
     * A fresh folder for each test, so the key file and the stored sheets never carry over between
     * tests.
     */
    @TempDir
    Path root;

    @Test
    void drawnSheetIsSavedAndLaidOnAnotherPageAtItsScale() {
        DocumentEntity drawnOn = new DocumentEntity();
        // The canvas records page 0 as 1000 by 1400, and the later scaling is measured against
        // this size.
        drawnOn.addCanvas(new PageCanvas(0, 1000, 1400));
        drawnOn.addBox(new BoxAnnotation(BoxAnnotation.DRAWN_LABEL, 0, new BoxBounds(100, 210, 300, 70), BoxOrigin.MANUAL));
        // The name is passed with spaces around it and the remaining arguments are left null; the
        // trimmed name is checked only after the round trip through the store.
        var sheet = new MaskSheetBuilder().build(drawnOn, " Umowa ", null, null, null, null, null);

        // As Workspace builds the store: plain files sealed with the key of the data folder.
        var repository = new MaskSheetRepository(root, new NioFileVault(), JsonMappers.createMapper(),
                new FileSeal(new FileSecretProvider(root.resolve("key.secret"))));
        repository.save(sheet);
        // Picks the saved sheet by its id, so the check does not depend on the order or number of
        // entries the store lists.
        var saved = repository.list().stream().filter(s -> s.id().equals(sheet.id())).findFirst().orElseThrow();
        // The name comes back without the spaces it was given.
        assertEquals("Umowa", saved.name());

        // A scanned page, rendered twice as large as the one the sheet was drawn on.
        DocumentEntity target = new DocumentEntity();
        // The target gets both a page group and a canvas for page 0, the index the drawn box was
        // on.
        target.getPages().add(new PageGroup(0));
        target.addCanvas(new PageCanvas(0, 2000, 2800));
        // Page 0 is now 2000 by 2800, twice the drawn page in both directions, so each coordinate
        // of the box should double.
        var stats = new MaskSheetApplier().applySheet(target, saved, MaskSheetMode.SHEET_ONLY,
                OutsidePagePolicy.LEAVE_VISIBLE, false, null);

        // The one rectangle may count as placed or as cut; only the total of one is required.
        assertEquals(1, stats.placed() + stats.cut());
        var laid = target.sheetRectangles();
        assertEquals(1, laid.size());
        BoxAnnotation box = laid.get(0).box();
        assertEquals(BoxOrigin.MASK_SHEET, box.getOrigin());
        // The box at 100, 210, 300, 70 on the 1000 by 1400 page becomes 200, 420, 600, 140 on the
        // 2000 by 2800 page.
        assertEquals(200, box.getX());
        assertEquals(420, box.getY());
        assertEquals(600, box.getW());
        assertEquals(140, box.getH());
    }

    @Test
    void rectangleDrawnBeforeAnyScanIsInTheSheetTheSaveCardBuilds() throws Exception {
        // The editor's session with a one-page PDF open that no scan has measured yet.
        var session = new PdfPageRenderer();
        // The try block closes the PDF document once the session has used it.
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            session.setDocument(pdf);
            session.getEntity().addBox(new BoxAnnotation(BoxAnnotation.DRAWN_LABEL, 0,
                    new BoxBounds(100, 210, 300, 70), BoxOrigin.MANUAL));

            // As the save card does before it sums up the drawn boxes.
            session.finishEditing();

            // Built from the session's own entity, so the box counted is the one added through the
            // session before finishEditing.
            var sheet = new MaskSheetBuilder().build(session.getEntity(), "Umowa", null, null, null, null, null);
            assertEquals(1, sheet.rects().size());
        }
    }

    @Test
    void sheetWithoutBoxesOrNameIsRefused() {
        // Has a canvas but starts with no boxes, so the first failure can only come from the
        // missing boxes.
        DocumentEntity empty = new DocumentEntity();
        empty.addCanvas(new PageCanvas(0, 1000, 1400));
        var builder = new MaskSheetBuilder();

        // With no boxes, building fails even though the name "A" is not blank.
        assertThrows(IllegalArgumentException.class, () -> builder.build(empty, "A", null, null, null, null, null));
        empty.addBox(new BoxAnnotation(BoxAnnotation.DRAWN_LABEL, 0, new BoxBounds(1, 1, 5, 5), BoxOrigin.MANUAL));
        // Once a box exists, a name of only spaces is still refused, so this failure is due to the
        // name alone.
        assertThrows(IllegalArgumentException.class, () -> builder.build(empty, " ", null, null, null, null, null));
        // With a box and a non-blank name, the same builder succeeds and yields exactly the one
        // rectangle.
        assertTrue(builder.build(empty, "A", null, null, null, null, null).rects().size() == 1);
    }
}
