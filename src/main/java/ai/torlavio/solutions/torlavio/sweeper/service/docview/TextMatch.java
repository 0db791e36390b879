/*
 * Holds one text match as a non-empty, unmodifiable list of hit addresses.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.model.HitAddress;

import java.util.List;

public record TextMatch(List<HitAddress> addresses) {

  public TextMatch {
    // List.copyOf throws NullPointerException on a null list or element, and later edits to the
    // caller's list don't reach this copy.
    addresses = List.copyOf(addresses);
    if (addresses.isEmpty()) {
      throw new IllegalArgumentException("A match needs at least one address");
    }
  }

  /** Prints only the number of addresses, not the addresses themselves. */
  @Override
  public String toString() {
    return "TextMatch[" + addresses.size() + " addresses]";
  }
}
