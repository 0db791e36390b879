/*
 * Holds the set of box annotations that make up a hit's content.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity;

import java.util.Set;

public record BoxHitContent(
        Set<BoxAnnotation> annotations
) implements HitContent<BoxAnnotation> {}
