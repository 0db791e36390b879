/*
 * Wraps one value in a record, usually built through of.
 */
package ai.fenvavio.api.commons.response;

public record ValueHolder<T>(T value) {

  @Deprecated
  public ValueHolder {}

  public static <T> ValueHolder<T> of(T value) {
    return new ValueHolder<>(value);
  }
}
