package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.Notice;

/**
 * Where the editor puts what it has to say — a line on the log panel, or a card for a refusal
 * or a failure.
 */
public interface EditorNotices {

  /** A line for the log panel. */
  void line(String text);

  /** The document was not written: a line together with the card that tells it. */
  void refusal(String line, Notice card);

  /** The document could not be processed: a line together with the card that tells it. */
  void failure(String line, Notice card);

  /** {@link #line(String)} for a notice that carries its own text. */
  default void told(Notice notice) {
    // Only the title reaches the log panel; the notice's other text is not shown.
    line(notice.title());
  }

  /**
   * Whether the only card shown is the card of a save that was done. None by default.
   */
  default boolean showsOnlyTheCardOfASaveDone() {
    return false;
  }

  /**
   * Takes the {@linkplain #showsOnlyTheCardOfASaveDone card of a save that was done} down.
   */
  default void closeTheCardOfASaveDone() {
    // Nothing to close by default.
  }
}
