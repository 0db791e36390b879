/*
 * Each constant names a kind of value and fixes which FilteringOperators it allows. parse turns
 * raw "field-operator-value" strings into ParsedFilter records. It looks up the field's kind in a
 * name-to-Filter map such as FilterConfig.getFilters() and drops any input that is rejected.
 * Required fields are not checked here.
 */
package ai.fenvavio.api.commons.filter;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;

public enum Filter {
  TEXT(
      Set.of(
          FilteringOperator.EQUAL,
          FilteringOperator.LIKE,
          FilteringOperator.STARTS_WITH,
          FilteringOperator.ENDS_WITH)),
  NUMBER(
      Set.of(
          FilteringOperator.EQUAL,
          FilteringOperator.GREATER_THAN,
          FilteringOperator.GREATER_THAN_OR_EQUAL,
          FilteringOperator.LESS_THAN,
          FilteringOperator.LESS_THAN_OR_EQUAL)),
  DATE(
      Set.of(
          FilteringOperator.GREATER_THAN,
          FilteringOperator.GREATER_THAN_OR_EQUAL,
          FilteringOperator.LESS_THAN,
          FilteringOperator.LESS_THAN_OR_EQUAL));

  /**
   * The set is built with Set.of, so it is immutable.
   */
  private final Set<FilteringOperator> operators;

  /**
   * Keeps only the inputs that parse, in their original order, and returns an unmodifiable list;
   * an empty input list gives an empty result.
   */
  public static List<ParsedFilter> parse(List<String> filters, Map<String, Filter> filterDefinitions) {
    return filters.stream()
        .map(input -> parse(input, filterDefinitions))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .toList();
  }

  public static Optional<ParsedFilter> parse(String input, Map<String, Filter> filterDefinitions) {
    // FilteringOperator.PATTERN takes the shortest possible field and tries two-character
    // operators before their one-character prefixes. So "price>=10" gives field "price", operator
    // ">=" and value "10", and "a=b=c" gives field "a" and value "b=c".
    Matcher matcher = FilteringOperator.PATTERN.matcher(input);

    // check if input matches pattern, i.e. field-operator-value
    if (!matcher.matches()) {
      return Optional.empty();
    }

    // extract field
    String field = matcher.group("field");
    Optional<Filter> filter = Optional.ofNullable(filterDefinitions.get(field));
    if (filter.isEmpty()) {
      return Optional.empty();
    }

    // check if operator is supported
    Optional<FilteringOperator> operator =
        FilteringOperator.fromSymbol(matcher.group("operator"));
    // Example: with "created" mapped to DATE, "created*=x" is dropped because DATE does not allow
    // LIKE.
    if (operator.isEmpty() || !filter.get().operators.contains(operator.get())) {
      return Optional.empty();
    }

    String value = matcher.group("value");
    return Optional.of(new ParsedFilter(field, operator.get(), value));
  }

  public Set<FilteringOperator> getOperators() {
    return operators;
  }

  Filter(Set<FilteringOperator> operators) {
    this.operators = operators;
  }
}
