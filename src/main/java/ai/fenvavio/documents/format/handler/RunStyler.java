package ai.fenvavio.documents.format.handler;

import ai.fenvavio.documents.look.RunStyle;

import java.util.function.UnaryOperator;

/**
 * Styles the runs it matches.
 */
public interface RunStyler {

    /**
     * Whether this styler styles the run.
     */
    boolean matches(ElementInfo info);

    UnaryOperator<RunStyle> styleFor(ElementInfo info);

    /** The run styling with the context available; defaults to {@link #styleFor}. */
    default UnaryOperator<RunStyle> styleForContext(final ElementInfo info, final ConversionContext context) {
        // Override this when styling needs conversion state; the default ignores the context.
        return styleFor(info);
    }

    /** The base style; {@link RunStyle#plain()} by default. */
    default RunStyle baseStyle(final ConversionContext context) {
        return RunStyle.plain();
    }

    /** Observes one matched run with its match index. */
    default void onRun(final ElementInfo info, final int matchIndex, final ConversionContext context) {
    }

    /**
     * The element's change at the save, or {@link XmlChange#EMPTY}.
     */
    default XmlChange runChange(final ElementInfo info, final SaveContext context) {
        return XmlChange.EMPTY;
    }
}
