package ai.torlavio.solutions.torlavio.sweeper.profile;

import com.torlavio.filescanner.ocr.DocumentTemplateLibrary;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * A {@link org.apache.log4j.PatternLayout} that swaps the message of any event not logged by one of
 * our own loggers (or by the template library's) for {@link #WITHHELD_TEXT}, and writes the trace
 * of the event's throwable itself through {@link StackTraceFormatter}.
 */
public class OwnTextLayout extends PatternLayout {

  /** Stands in for a message that did not come from our own classes. */
  static final String WITHHELD_TEXT = "[withheld]";

  /**
   * The trailing dot stops sibling packages that share the prefix from counting as our own.
   */
  private static final String sweeperPackage = "ai.torlavio.solutions.torlavio.sweeper.";

  /** Whether the name lies in the sweeper's own package. */
  static boolean isSweeperLogger(String loggerName) {
    return loggerName != null && loggerName.startsWith(sweeperPackage);
  }

  /**
   * Formats the event with its message filtered, then appends the trace of its throwable if it
   * has one.
   */
  @Override
  public String format(LoggingEvent event) {
    // The copy keeps every field of the event except the message and the throwable, so the parent
    // layout prints neither the raw text nor the stock trace.
    LoggingEvent sanitized = new LoggingEvent(
        event.getFQNOfLoggerClass(),
        event.getLogger(),
        event.getTimeStamp(),
        event.getLevel(),
        visibleMessage(event),
        event.getThreadName(),
        null,   // throwable: resolved by the trace below
        event.getNDC(),
        event.getLocationInformation(),
        event.getProperties());
    ThrowableInformation info = event.getThrowableInformation();
    // Formatting the copy gives one line with no trace, because its throwable was left out above.
    String line = super.format(sanitized);
    if (info == null || info.getThrowable() == null) {
      return line;
    }
    // Only the trace built here reaches the output, and it keeps messages only for our own
    // exception classes.
    return line + StackTraceFormatter.format(info.getThrowable());
  }

  /** The layout writes the trace itself. */
  @Override
  public boolean ignoresThrowable() {
    // Returning false tells appenders that this layout already writes the throwable, so they must
    // not print the stock trace after it.
    return false;
  }

  private static Object visibleMessage(LoggingEvent event) {
    String loggerName = event.getLoggerName();
    // The template library's logger is shown as well.
    String templates = DocumentTemplateLibrary.class.getName();
    // A null logger name fails both tests, so its message is withheld.
    return isSweeperLogger(loggerName) || templates.equals(loggerName)
        ? event.getMessage()
        : WITHHELD_TEXT;
  }
}
