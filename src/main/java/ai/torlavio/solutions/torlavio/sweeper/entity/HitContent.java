/*
 * A hit's content: the set of its annotations, limited to the two permitted kinds.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity;

import java.util.Set;

public sealed interface HitContent<T> permits BoxHitContent, TextHitContent {
    Set<T> annotations();
}
