/*
 * Holds per-annotation editing choices (scope, empty-page behaviour, label) in three maps keyed by
 * the annotation, plus one selected mask sheet. Getters fall back to defaults for annotations with
 * no entry. The copy methods return immutable snapshots of only the explicitly set entries. clear
 * resets everything, including the sheet.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.EmptyBehaviour;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnEveryPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectScope;

import java.util.HashMap;
import java.util.Map;

public class AnnotationSettings {
    private final Map<BoxAnnotation, RectScope> scopes = new HashMap<>();
    private final Map<BoxAnnotation, EmptyBehaviour> behaviours = new HashMap<>();
    private final Map<BoxAnnotation, String> labels = new HashMap<>();
    private MaskSheet sheet;

    public RectScope scopeOf(BoxAnnotation annotation) {
        // With no stored scope, the annotation is limited to its own page; a fresh OnPage is built
        // on each such call.
        return scopes.getOrDefault(annotation, new OnPage(annotation.getPage()));
    }

    public EmptyBehaviour behaviourOf(BoxAnnotation annotation) {
        return behaviours.getOrDefault(annotation, EmptyBehaviour.COVER_ALWAYS);
    }

    public String labelOf(BoxAnnotation annotation) {
        return labels.getOrDefault(annotation, "");
    }

    public void setScope(BoxAnnotation annotation, RectScope scope) {
        scopes.put(annotation, scope);
    }

    public void setBehaviour(BoxAnnotation annotation, EmptyBehaviour behaviour) {
        behaviours.put(annotation, behaviour);
    }

    public void setLabel(BoxAnnotation annotation, String label) {
        // Labels are stored trimmed and null becomes an empty string, so an unset label and one
        // set to null both read as empty.
        labels.put(annotation, label == null ? "" : label.trim());
    }

    public boolean isEveryPage(BoxAnnotation annotation) {
        return scopeOf(annotation) instanceof OnEveryPage;
    }

    /**
     * Map.copyOf rejects null keys and values, so scopes and behaviours must not be set to null if
     * these snapshots are taken.
     */
    public Map<BoxAnnotation, RectScope> copyScopes() {
        return Map.copyOf(scopes);
    }

    public Map<BoxAnnotation, EmptyBehaviour> copyBehaviours() {
        return Map.copyOf(behaviours);
    }

    public Map<BoxAnnotation, String> copyLabels() {
        return Map.copyOf(labels);
    }

    public void copySettings(BoxAnnotation source, BoxAnnotation target) {
        if (source.equals(target)) {
            return;
        }
        // The target receives the source's effective values, defaults included, so after copying
        // it has explicit entries even where the source had none.
        scopes.put(target, scopeOf(source));
        behaviours.put(target, behaviourOf(source));
        labels.put(target, labelOf(source));
    }

    public void clear() {
        scopes.clear();
        behaviours.clear();
        labels.clear();
        sheet = null;
    }

    public MaskSheet getSheet() {
        return sheet;
    }

    public void setSheet(MaskSheet sheet) {
        this.sheet = sheet;
    }

}
