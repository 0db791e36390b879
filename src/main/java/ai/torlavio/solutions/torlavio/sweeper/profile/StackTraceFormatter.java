package ai.torlavio.solutions.torlavio.sweeper.profile;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Renders a throwable with its suppressed and cause chain in the shape that
 * {@code Throwable.printStackTrace()} gives, keeping the message only for exception classes in
 * our own package.
 */
final class StackTraceFormatter {

  private static final String CAUSED_BY = "Caused by: ";
  private static final String SUPPRESSED = "Suppressed: ";

  private final StringBuilder out = new StringBuilder();

  /** Throwables already written, compared by identity. */
  private final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());

  private StackTraceFormatter() {
  }

  /**
   * Each call uses a fresh formatter, so the seen set and the buffer never leak between traces.
   */
  static String format(Throwable failure) {
    StackTraceFormatter formatter = new StackTraceFormatter();
    try {
      // A failure while walking the chain still leaves a note in the output.
      formatter.append(failure, new StackTraceElement[0], "", "");
    } catch (RuntimeException faulty) {
      // Whatever lines were written before the failure stay in the output.
      formatter.line("[trace cut short: " + faulty.getClass().getName() + "]");
    }
    return formatter.out.toString();
  }

  private void append(Throwable throwable, StackTraceElement[] parent, String heading, String indent) {
    // The chain may loop; each throwable is written only once.
    if (!seen.add(throwable)) {
      line(indent + heading + "[CIRCULAR REFERENCE: " + describe(throwable) + "]");
      return;
    }
    StackTraceElement[] inner = throwable.getStackTrace();
    // Frames shared with the enclosing trace are left out, as printStackTrace() does.
    int innerFrame = inner.length - 1;
    int parentFrame = parent.length - 1;
    while (innerFrame >= 0
        && parentFrame >= 0
        && inner[innerFrame].equals(parent[parentFrame])) {
      innerFrame--;
      parentFrame--;
    }
    // Say inner has 10 frames, the last 3 of which equal the parent's: innerFrame ends at 6, so
    // frames 0 to 6 are printed and the line reads "... 3 more".
    int skipped = (inner.length - 1) - innerFrame;

    line(indent + heading + describe(throwable));
    for (int i = 0; i <= innerFrame; i++) {
      line(indent + "\tat " + inner[i]);
    }
    if (skipped != 0) {
      line(indent + "\t... " + skipped + " more");
    }
    for (Throwable suppressed : throwable.getSuppressed()) {
      // Suppressed throwables are indented one tab deeper, while causes keep the current indent,
      // matching printStackTrace().
      append(suppressed, inner, SUPPRESSED, indent + "\t");
    }
    Throwable cause = throwable.getCause();
    if (cause != null) {
      append(cause, inner, CAUSED_BY, indent);
    }
  }

  private static String describe(Throwable throwable) {
    String type = throwable.getClass().getName();
    // The package test is applied to the class name, so messages of library exceptions are left
    // out.
    String message = OwnTextLayout.isSweeperLogger(type) ? throwable.getLocalizedMessage() : null;
    return message == null ? type : type + ": " + message;
  }

  private void line(String text) {
    out.append(text).append(System.lineSeparator());
  }
}
