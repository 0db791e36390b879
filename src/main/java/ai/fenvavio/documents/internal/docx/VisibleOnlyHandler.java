/*
 * Wraps an ElementHandler so its four read callbacks, apply, onText, beforeElement and
 * afterElement, run only when context.currentPlacement().hasCopies() is false. handlerName,
 * matches, buildChange and rewriteChange always delegate unchanged. DocxFormat uses it around the
 * paragraph style, paragraph properties, table and last-rendered page break handlers.
 */
package ai.fenvavio.documents.internal.docx;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.XmlChange;

/**
 * Node-handler decorator that skips the read callbacks while the
 * current placement is hidden; save-side changes always pass through.
 */
final class VisibleOnlyHandler implements ElementHandler {
    private final ElementHandler delegate;

    /** Decorates {@code delegate} to drop hidden placements. */
    VisibleOnlyHandler(ElementHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public String handlerName() {
        return delegate.handlerName();
    }

    @Override
    public boolean matches(ElementInfo element) {
        return delegate.matches(element);
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        // The placement is queried on each callback, so the same element can be skipped in one
        // placement and handled in another. A skipped apply does not stop buildChange from
        // reaching the delegate on save.
        if (!context.currentPlacement().hasCopies()) {
            delegate.apply(element, context);
        }
    }

    @Override
    public void onText(String text, ConversionContext context) {
        if (!context.currentPlacement().hasCopies()) {
            delegate.onText(text, context);
        }
    }

    @Override
    public void beforeElement(ElementInfo element, ConversionContext context) {
        if (!context.currentPlacement().hasCopies()) {
            delegate.beforeElement(element, context);
        }
    }

    @Override
    public void afterElement(ElementInfo element, ConversionContext context) {
        if (!context.currentPlacement().hasCopies()) {
            delegate.afterElement(element, context);
        }
    }

    @Override
    public XmlChange buildChange(ElementInfo element, SaveContext save) {
        return delegate.buildChange(element, save);
    }

    @Override
    public XmlChange rewriteChange(ElementInfo element, SaveContext save) {
        return delegate.rewriteChange(element, save);
    }
}
