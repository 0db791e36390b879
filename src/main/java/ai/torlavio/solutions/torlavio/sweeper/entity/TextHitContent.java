/*
 * Hit content made of a set of text positions to mask.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity;

import java.util.Set;

public record TextHitContent(Set<TextPositionAnnotation> annotations) implements HitContent<TextPositionAnnotation> {
}
