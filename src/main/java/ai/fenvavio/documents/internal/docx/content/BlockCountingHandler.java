package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.format.handler.XmlChange;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Delegates to another {@link ElementHandler} and, when an element ends, hands the model
 * each text unit added while that element was open.
 */
final class BlockCountingHandler implements ElementHandler {

    private final ElementHandler delegate;

    /** Text unit counts at the start of each open element. */
    private final StateKey<Deque<Integer>> blockCountsAtOpenElements =
            StateKey.of("block counts at open elements");

    BlockCountingHandler(ElementHandler delegate) {
        this.delegate = delegate;
    }

    private Deque<Integer> countStack(ConversionContext context) {
        return context.getOrCreateState(blockCountsAtOpenElements, ArrayDeque::new);
    }

    @Override
    public boolean matches(ElementInfo element) {
        return delegate.matches(element);
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        // Taken before the delegate runs, so units it adds at the element's start are counted.
        countStack(context).push(context.currentModel().getBlockCount());
        delegate.apply(element, context);
    }

    @Override
    public void onText(String text, ConversionContext context) {
        delegate.onText(text, context);
    }

    @Override
    public void beforeElement(ElementInfo element, ConversionContext context) {
        // The delegate ends first, so units it adds while closing the element are counted too.
        delegate.beforeElement(element, context);
        // Pops the count pushed by apply for this element; nested elements push and pop in
        // matching order.
        int blocksBefore = countStack(context).pop();
        // Every unit index from the start count up to the current count is handed over, e.g. 4
        // before and 7 now give 4, 5 and 6.
        while (blocksBefore < context.currentModel().getBlockCount()) {
            context.currentModel().markKeepTogether(blocksBefore++);
        }
    }

    @Override
    public void afterElement(ElementInfo element, ConversionContext context) {
        delegate.afterElement(element, context);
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
