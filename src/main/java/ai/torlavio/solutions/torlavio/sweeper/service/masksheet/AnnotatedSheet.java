package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;

import java.util.List;
import java.util.Optional;

/// A mask sheet paired with one annotation per rectangle, positionally: `annotations` is 1:1
/// and in the same order as `sheet.rects()`.
public record AnnotatedSheet(MaskSheet sheet, List<BoxAnnotation> annotations) {

    /// The annotation for one rectangle, found by the rectangle's position in the sheet.
    ///
    /// @param rectId the rectangle id whose annotation is looked up
    /// @return the rectangle's annotation, or empty for an unknown id
    public Optional<BoxAnnotation> annotationFor(String rectId) {
        // Relies on annotations being in the same order as rects; if two rects share an id, the
        // first one wins.
        int i = sheet.rects().stream().map(MaskRect::id).toList().indexOf(rectId);
        // If annotations is shorter than rects, get() throws for a rectangle past its end.
        return i < 0 ? Optional.empty() : Optional.of(annotations.get(i));
    }
}
