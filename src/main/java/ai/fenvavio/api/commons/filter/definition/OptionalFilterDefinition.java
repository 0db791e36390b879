/*
 * Creates a definition whose required flag is false, for any name and kind.
 */
package ai.fenvavio.api.commons.filter.definition;

import ai.fenvavio.api.commons.filter.Filter;

public class OptionalFilterDefinition extends FilterDefinition {
  public OptionalFilterDefinition(String name, Filter filter) {
    super(name, filter, false);
  }
}
