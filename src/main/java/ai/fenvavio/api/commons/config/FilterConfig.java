/*
 * Holds the filter setup for a query: each field name mapped to its Filter kind, plus the names of
 * the required fields. The set constructor fills both collections, while the no-arg constructor
 * leaves them empty. The map is shaped for Filter.parse.
 */
package ai.fenvavio.api.commons.config;

import ai.fenvavio.api.commons.filter.Filter;
import ai.fenvavio.api.commons.filter.definition.FilterDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class FilterConfig {

  private final Map<String, Filter> filters = new HashMap<>();
  private final List<String> requiredFields = new ArrayList<>();

  /**
   * Each definition adds one map entry. Because FilterDefinition equality uses only the name, a
   * hash-based set already holds at most one definition per name. The required list follows the
   * set's iteration order.
   */
  public FilterConfig(Set<FilterDefinition> filterDefinitions) {
    for (FilterDefinition filterDefinition : filterDefinitions) {
      if (filterDefinition.isRequired()) {
        requiredFields.add(filterDefinition.getName());
      }
      filters.put(filterDefinition.getName(), filterDefinition.getFilter());
    }
  }

  public Map<String, Filter> getFilters() {
    return filters;
  }

  public List<String> getRequiredFields() {
    return requiredFields;
  }
}
