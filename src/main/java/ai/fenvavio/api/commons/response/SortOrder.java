/*
 * Holds one sort property with its Spring direction, as listed in PageResponse.
 */
package ai.fenvavio.api.commons.response;

import org.springframework.data.domain.Sort;

public record SortOrder(String property, Sort.Direction direction) {}
