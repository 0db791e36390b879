/*
 * Marker type with no methods, shared by both origin enums so getSource can return either.
 */
package ai.torlavio.solutions.commons.mapper.data.origin;

public interface Origin {
}
