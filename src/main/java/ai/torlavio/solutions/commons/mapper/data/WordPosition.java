/*
 * Immutable pair of page and word indexes, compared by value as a record.
 */
package ai.torlavio.solutions.commons.mapper.data;

public record WordPosition(int pageIdx, int wordIdx) {}
