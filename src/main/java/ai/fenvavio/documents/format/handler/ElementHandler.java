package ai.fenvavio.documents.format.handler;

/**
 * Handles the elements it matches during conversion and decides their changes during a save.
 */
public interface ElementHandler {

    /** A label for diagnostics; defaults to the class name. */
    default String handlerName() {
        // Names the concrete implementing class, not this interface.
        return getClass().getName();
    }

    /** Whether this handler handles the element. */
    boolean matches(ElementInfo info);

    /**
     * Handles a matched element through the context.
     *
     * @see #beforeElement
     * @see #afterElement
     */
    void apply(ElementInfo info, ConversionContext context);

    /**
     * Text content inside the matched element.
     */
    default void onText(final String text, final ConversionContext context) {
    }

    /**
     * Called at the end of the matched element, after {@link #apply} and its content.
     */
    default void beforeElement(final ElementInfo info, final ConversionContext context) {
    }

    /**
     * Called after the matched element.
     */
    default void afterElement(final ElementInfo info, final ConversionContext context) {
    }

    /**
     * This element's change during a save, or {@link XmlChange#EMPTY}.
     */
    default XmlChange buildChange(final ElementInfo info, final SaveContext context) {
        // Implementations that do not override this leave the element unchanged.
        return XmlChange.EMPTY;
    }

    /**
     * This element's change during a rewrite, or {@link XmlChange#EMPTY}.
     */
    default XmlChange rewriteChange(final ElementInfo info, final SaveContext context) {
        // Kept apart from buildChange so an element can change differently in a rewrite than in a
        // save.
        return XmlChange.EMPTY;
    }
}
