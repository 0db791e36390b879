/*
 * Turns the boxes drawn on a document into mask rectangles whose position and size are fractions
 * of their page's canvas. build validates the name and requires at least one box. It resolves each
 * box's scope, empty behaviour and label from optional maps with defaults, and wraps the
 * rectangles in a dated sheet with a fresh id. buildDraft makes the same rectangles with fixed
 * defaults and a blank header, and returns them with the boxes. Both rely on canvasFor, so one
 * page without a canvas aborts the whole call.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.EmptyBehaviour;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSource;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectScope;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/** Turns drawn boxes into mask sheets, each box normalized to the canvas of its page. */
@Slf4j
public class MaskSheetBuilder {

    /**
     * A sheet from every box drawn on the document, each rectangle's position and size stored as
     * shares of its page's canvas.
     */
    public MaskSheet build(DocumentEntity document, String name, String description,
                           Map<BoxAnnotation, RectScope> scopes,
                           Map<BoxAnnotation, EmptyBehaviour> behaviours,
                           Map<BoxAnnotation, String> labels, MaskSheet existing) {

        // The name is checked before any box is read, so a blank name fails even on a document
        // with no boxes.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Podaj nazwę nakładki.");
        }

        // The order of this list fixes the rectangle ids: the first box becomes r1, the second r2,
        // and so on.
        List<BoxAnnotation> boxes = document.drawnBoxes();
        if (boxes.isEmpty()) {
            throw new IllegalArgumentException("Nie ma czego zapisać — na tym dokumencie nie ma prostokątów.");
        }

        List<MaskRect> rects = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            BoxAnnotation box = boxes.get(i);
            PageCanvas canvas = canvasFor(document, box);

            // A null map, or a box missing from it, confines the rectangle to the box's own page;
            // lookups rely on BoxAnnotation equality.
            RectScope scope = scopes == null
                    ? new OnPage(box.getPage())
                    : scopes.getOrDefault(box, new OnPage(box.getPage()));

            EmptyBehaviour behaviour = behaviours == null
                    ? EmptyBehaviour.COVER_ALWAYS
                    : behaviours.getOrDefault(box, EmptyBehaviour.COVER_ALWAYS);

            // The casts avoid integer division. For example, a box at x=100, y=50, size 200x100 on
            // a 1000x500 canvas stores 0.1, 0.1, 0.2, 0.2. The canvas pixel size is kept with each
            // rectangle, because boxes on different pages may use different canvases.
            rects.add(new MaskRect("r" + (i + 1), scope, behaviour, noteFor(labels, box),
                    (double) box.getX() / canvas.widthPx(),
                    (double) box.getY() / canvas.heightPx(),
                    (double) box.getW() / canvas.widthPx(),
                    (double) box.getH() / canvas.heightPx(),
                    canvas.widthPx(),
                    canvas.heightPx()));
        }

        // the sheet records the canvas of the first drawn box's page as its source shape
        PageCanvas first = canvasFor(document, boxes.get(0));
        // A random id is issued on every build, even when correcting an existing sheet. The
        // existing sheet is read only for the log line below, and only the name is trimmed.
        MaskSheet sheet = new MaskSheet(UUID.randomUUID().toString(), name.trim(),
                description, Instant.now(), MaskSheetSource.USER, 3,
                first.aspect(), first.widthPx(), first.heightPx(), rects);

        log.info("Built mask sheet '{}' from {} drawn rectangle(s){} (page {}x{}px, shape {}).",
                sheet.name(), rects.size(),
                existing == null ? "" : ", correcting '" + existing.name() + "'",
                sheet.sourceWidthPx(), sheet.sourceHeightPx(), sheet.sourceAspect());
        return sheet;
    }

    /**
     * An unnamed draft sheet from every drawn box, each rectangle on its own page and always covering,
     * returned together with the boxes it was made from.
     */
    public AnnotatedSheet buildDraft(DocumentEntity document, Map<BoxAnnotation, String> labels) {
        // Unlike build, this checks neither a name nor an empty box list, so a document without
        // boxes yields a draft with no rectangles.
        List<BoxAnnotation> boxes = document.drawnBoxes();
        List<MaskRect> rects = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            BoxAnnotation box = boxes.get(i);
            PageCanvas canvas = canvasFor(document, box);
            rects.add(new MaskRect("r" + (i + 1), new OnPage(box.getPage()),
                    EmptyBehaviour.COVER_ALWAYS, noteFor(labels, box),
                    (double) box.getX() / canvas.widthPx(),
                    (double) box.getY() / canvas.heightPx(),
                    (double) box.getW() / canvas.widthPx(),
                    (double) box.getH() / canvas.heightPx(),
                    canvas.widthPx(),
                    canvas.heightPx()));
        }
        // The draft has blank id, name and description, no creation time and a zero source shape,
        // since no sheet has been named yet.
        MaskSheet draft = new MaskSheet("", "", "", null, MaskSheetSource.USER,
                3, 0, 0, 0, rects);
        // The boxes are returned in the order the rectangles were made, so the box at index i
        // matches rectangle r(i+1).
        return new AnnotatedSheet(draft, boxes);
    }

    private static String noteFor(Map<BoxAnnotation, String> labels, BoxAnnotation box) {
        // A null map or an unlabelled box gives an empty note, never null.
        return labels == null ? "" : labels.getOrDefault(box, "");
    }

    private static PageCanvas canvasFor(DocumentEntity document, BoxAnnotation box) {
        // An empty canvas lookup becomes an IllegalStateException naming the page, so the caller
        // builds no partial sheet.
        return document.canvasOf(box.getPage()).orElseThrow(() -> new IllegalStateException(
                "Page " + box.getPage() + " has no canvas, so a rectangle drawn on it cannot be normalized."));
    }
}
