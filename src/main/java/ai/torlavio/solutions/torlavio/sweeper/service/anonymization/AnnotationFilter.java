/*
 * Selects, for one page, the boxes whose read word may still be shown: those that are not approved
 * and do not overlap any declared, approved box on the same page.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;

import java.util.List;

public class AnnotationFilter {

    public List<BoxAnnotation> filterAnnotations(int pageIndex, List<BoxAnnotation> allAnnotations) {
        return allAnnotations.stream()
                .filter(a -> a.getPage() == pageIndex)
                .filter(BoxAnnotation::hasReadWord)
                .filter(a -> a.getState() != BoxState.APPROVED)
                .filter(a -> !isCoveredByApproved(a, allAnnotations))
                .toList();
    }

    /**
     * Each candidate scans the whole list, so the filter is quadratic in its size; the candidate
     * itself is skipped by identity, not equality.
     */
    private boolean isCoveredByApproved(BoxAnnotation candidate, List<BoxAnnotation> allAnnotations) {
        return allAnnotations.stream()
                .anyMatch(a -> a != candidate
                        && a.isDeclared()
                        && a.getState() == BoxState.APPROVED
                        && a.getPage() == candidate.getPage()
                        && a.intersects(candidate));
    }
}
