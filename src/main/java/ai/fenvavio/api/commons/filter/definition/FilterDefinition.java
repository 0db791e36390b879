/*
 * Names a filterable field, gives its Filter kind and says whether it is required. The constructor
 * is package-private, so outside code builds definitions through the Optional and Required
 * subclasses. Equality and hashing use only the name, so two definitions that differ only in kind
 * or flag count as duplicates.
 */
package ai.fenvavio.api.commons.filter.definition;

import ai.fenvavio.api.commons.filter.Filter;

import java.util.Objects;

public class FilterDefinition {
  private final String name;
  private final Filter filter;
  private final boolean required;


  FilterDefinition(String name, Filter filter, boolean required) {
    this.name = name;
    this.filter = filter;
    this.required = required;
  }

  public String getName() {
    return name;
  }

  public Filter getFilter() {
    return filter;
  }

  public boolean isRequired() {
    return required;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof FilterDefinition other)) {
      return false;
    }
    return this.name != null && this.name.equals(other.name);
  }

  @Override
  public int hashCode() {
    // Only the name takes part, as in equals.
    return Objects.hashCode(name);
  }
}
