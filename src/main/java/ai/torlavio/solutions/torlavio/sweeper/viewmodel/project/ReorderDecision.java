package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 * Decides which reorder moves a row may offer, and the note shown when a search rules
 * them all out.
 */
public final class ReorderDecision {

  /** Which list is being decided for; carries the note shown while a search is active. */
  public enum Subject {

    FILES("Wyczyść wyszukiwanie, aby przesuwać pliki z menu, skrótami albo uchwytem."),
    PROJECTS("Wyczyść wyszukiwanie, aby przesuwać projekty z menu, skrótami albo uchwytem.");

    private final String searched;

    Subject(String searched) {
      this.searched = searched;
    }
  }

  private final Set<ListMove> allowed;
  private final String note;

  private ReorderDecision(Set<ListMove> allowed, String note) {
    this.allowed = allowed;
    this.note = note;
  }

  /**
   * While a search is active no move is offered and the subject's note is set. Otherwise a
   * row that is not locked and is in the list ({@code position} not negative) may move up
   * unless it is first, and down unless it is last of {@code total}.
   */
  public static ReorderDecision decide(Subject subject, String searchText, int position, int total, boolean locked) {
    // A search hides the real neighbours, so every move is refused rather than computed from
    // filtered positions.
    if (TextFilter.create(searchText).isActive()) {
      return new ReorderDecision(EnumSet.noneOf(ListMove.class), subject.searched);
    }
    Set<ListMove> allowed = EnumSet.noneOf(ListMove.class);
    // A negative position marks a row not in the list; it and locked rows get no moves but no note
    // either.
    if (position >= 0 && !locked) {
      if (position > 0) {
        allowed.add(ListMove.UP);
        allowed.add(ListMove.TO_TOP);
      }
      // With total 1 the single row at 0 gets neither direction; with total 0 no position
      // satisfies either test.
      if (position < total - 1) {
        allowed.add(ListMove.DOWN);
        allowed.add(ListMove.TO_BOTTOM);
      }
    }
    return new ReorderDecision(allowed, null);
  }

  /** Every move refused, no note. */
  public static ReorderDecision emptyDecision() {
    return new ReorderDecision(EnumSet.noneOf(ListMove.class), null);
  }

  public boolean allows(ListMove move) {
    return allowed.contains(move);
  }

  public boolean any() {
    return !allowed.isEmpty();
  }

  public Optional<String> optionalNote() {
    return Optional.ofNullable(note);
  }
}
