/*
 * Implements the client log messages by forwarding each one to the wrapped JBoss Logging logger
 * with a fixed level, a coded message template and, where given, a throwable. Each public method
 * takes its template from a matching protected $str method, which a subclass can override, then
 * calls logf with this class's name.
 */
package org.jboss.resteasy.client.jaxrs.i18n;

import java.io.Serializable;
import java.util.Locale;

import org.jboss.logging.BasicLogger;
import org.jboss.logging.DelegatingBasicLogger;
import org.jboss.logging.Logger;

/**
 * Warning this class consists of generated code.
 *
 */
public class LogMessages_$logger extends DelegatingBasicLogger implements LogMessages, BasicLogger, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Passed to every logf call so the logging backend can tell this class's frames from the real
     * caller's.
     */
    private static final String FQCN = LogMessages_$logger.class.getName();

    public LogMessages_$logger(final Logger log) {
        super(log);
    }

    /**
     * The root locale makes message formatting independent of the JVM default locale.
     */
    private static final Locale LOCALE = Locale.ROOT;

    protected Locale getLoggingLocale() {
        return LOCALE;
    }

    @Override
    public final void exceptionIgnored(Throwable ex) {
        log.logf(FQCN, Logger.Level.DEBUG, ex, exceptionIgnored$str());
    }

    protected String exceptionIgnored$str() {
        return "RESTEASY004671: Ignoring exception thrown within InvocationCallback";
    }

    @Override
    public final void clientSendProcessingFailure(Throwable cause) {
        log.logf(FQCN, Logger.Level.DEBUG, cause, clientSendProcessingFailure$str());
    }

    protected String clientSendProcessingFailure$str() {
        return "RESTEASY004672: Client send processing failure.";
    }

    @Override
    public final void closingForYou(Class<?> clazz) {
        // No throwable here; the single %s is filled with the class argument.
        log.logf(FQCN, Logger.Level.WARN, null, closingForYou$str(), clazz);
    }

    protected String closingForYou$str() {
        return "RESTEASY004687: Closing a %s instance for you. Please close clients yourself.";
    }

    @Override
    public final void invalidProtocol(Object found, String defaultValue) {
        // The two %s placeholders are filled in order: found first, then defaultValue.
        log.logf(FQCN, Logger.Level.WARN, null, invalidProtocol$str(), found, defaultValue);
    }

    protected String invalidProtocol$str() {
        return "RESTEASY004800: Could not determine the protocol from %s. Defaulting to %s.";
    }

}
