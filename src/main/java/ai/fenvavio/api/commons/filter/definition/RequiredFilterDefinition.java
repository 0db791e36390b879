/*
 * Creates a definition whose required flag is true, for any name and kind.
 */
package ai.fenvavio.api.commons.filter.definition;

import ai.fenvavio.api.commons.filter.Filter;

public class RequiredFilterDefinition extends FilterDefinition {
  public RequiredFilterDefinition(String name, Filter filter) {
    super(name, filter, true);
  }
}
