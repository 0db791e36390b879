/*
 * Holds one accepted filter: the field name, the operator and the raw, unconverted value text.
 */
package ai.fenvavio.api.commons.filter;

public record ParsedFilter(String field, FilteringOperator operator, String value) {}
