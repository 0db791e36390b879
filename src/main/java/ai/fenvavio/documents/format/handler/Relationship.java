package ai.fenvavio.documents.format.handler;

import java.util.Objects;

/**
 * A declared relationship of a part; {@link #target()} is the declared target.
 */
public record Relationship(String part, String id, String type, String target,
    boolean external, int elementIndex) {

  public Relationship {
    Objects.requireNonNull(part, "part");
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(type, "type");
    Objects.requireNonNull(target, "target");
  }

  @Override
  public String toString() {
    // Shows only the index and the external flag; the part, id, type and target stay out of the
    // text.
    return "Relationship[element " + elementIndex + ", external " + external + "]";
  }
}
