/*
 * Turns a list of box annotations into display rows, pairing each with the label, scope and
 * empty-page behaviour that an AnnotationSettings instance currently reports for it.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.EmptyBehaviour;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectScope;

import java.util.ArrayList;
import java.util.List;

public record AnnotationRow(int index, BoxAnnotation annotation, String label, RectScope scope, 
                            EmptyBehaviour behaviour) {
    public int pageNumber() {
        return annotation.getPage();
    }

    public static List<AnnotationRow> rowsOf(List<BoxAnnotation> annotations,
                                             AnnotationSettings settings) {
        List<AnnotationRow> rows = new ArrayList<>();
        // Row numbers start at 1 and follow the order of the input list, so the first annotation
        // gets index 1.
        int index = 1;
        for (BoxAnnotation annotation : annotations) {
            rows.add(new AnnotationRow(index++, annotation, settings.labelOf(annotation),
                    settings.scopeOf(annotation), settings.behaviourOf(annotation)));
        }
        // The returned list is unmodifiable.
        return List.copyOf(rows);
    }

}
