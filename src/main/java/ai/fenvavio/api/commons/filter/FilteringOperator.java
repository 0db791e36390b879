package ai.fenvavio.api.commons.filter;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Enum representing filtering operators used to compare field values with provided values in a
 * query. Each operator corresponds to a specific symbol used in filtering expressions.
 */
public enum FilteringOperator {
  /**
   * The '=' operator is used for exact equality comparison between the field value and the provided
   * value. For example: 'field=value' filters results where 'field' exactly equals 'value'.
   */
  EQUAL("="),

  /**
   * The '*=' operator is used for partial matching (like SQL 'LIKE') between the field value and
   * the provided value. For example: 'field*=value' filters results where 'field' contains
   * 'value'.
   */
  LIKE("*="),

  /**
   * The '^=' operator checks if the field's value starts with the provided value. For example:
   * 'field^=value' filters results where 'field' starts with 'value'.
   */
  STARTS_WITH("^="),

  /**
   * The '$=' operator checks if the field's value ends with the provided value. For example:
   * 'field$=value' filters results where 'field' ends with 'value'.
   */
  ENDS_WITH("$="),

  /**
   * The '>' operator checks if the field's value is greater than the provided value. For example:
   * 'field>value' filters results where 'field' is greater than 'value'.
   */
  GREATER_THAN(">"),

  /**
   * The '>=' operator checks if the field's value is greater than or equal to the provided value.
   * For example: 'field>=value' filters results where 'field' is greater than or equal to 'value'.
   */
  GREATER_THAN_OR_EQUAL(">="),

  /**
   * The '<' operator checks if the field's value is less than the provided value. For example:
   * 'field<value' filters results where 'field' is less than 'value'.
   */
  LESS_THAN("<"),

  /**
   * The '<=' operator checks if the field's value is less than or equal to the provided value. For
   * example: 'field<=value' filters results where 'field' is less than or equal to 'value'.
   */
  LESS_THAN_OR_EQUAL("<=");

  // two-character operators are listed before their one-character prefixes so they win the match
  public static final Pattern PATTERN = Pattern.compile("^(?<field>.*?)(?<operator>=|\\*=|\\^=|\\$=|>=|>|<=|<)(?<value>.*?)$");

  /**
   * The symbol used in filtering expressions to represent the operator.
   */
  private final String symbol;

  /**
   * Retrieves the {@link FilteringOperator} corresponding to the given symbol.
   *
   * @param symbol The symbol used to represent the operator in the query.
   * @return An {@link Optional} containing the matching {@link FilteringOperator},
   *         or an empty {@link Optional} if no match is found.
   */
  public static Optional<FilteringOperator> fromSymbol(String symbol) {
    // Symbols contain no letters, so ignoring case has no effect on the match.
    for (FilteringOperator operator : FilteringOperator.values()) {
      if (operator.symbol.equalsIgnoreCase(symbol)) {
        return Optional.of(operator);
      }
    }
    return Optional.empty();
  }

  FilteringOperator(String symbol) {
    this.symbol = symbol;
  }
}
