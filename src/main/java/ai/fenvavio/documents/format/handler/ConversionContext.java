package ai.fenvavio.documents.format.handler;

import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.ModelBuilder;
import ai.fenvavio.documents.model.SilentExit;
import ai.fenvavio.documents.read.ReadRefusal;

import java.util.function.Supplier;

import javax.xml.namespace.QName;

/**
 * The conversion run's state as seen by handlers.
 */
public interface ConversionContext {

    /** The model being built. */
    ModelBuilder currentModel();

    /** The package reader. */
    PackageReader packageReader();

    /** Records the matched element's placement. */
    void setPlacement(ElementPlacement placement);

    /** The matched element's placement. */
    ElementPlacement currentPlacement();

    /**
     * The index of the element within the given block kind.
     */
    int blockIndex(BlockKind kind, ElementInfo info, QName name);

    /**
     * The state for the key, created from {@code initial} when absent.
     */
    <T> T getOrCreateState(StateKey<T> key, Supplier<T> initial);

    /**
     * The scoped state for the key, created from {@code initial} when absent.
     */
    <T> T getOrCreateScoped(StateKey<T> key, Supplier<T> initial);

    /**
     * Ends the conversion run.
     */
    void finish();

    /**
     * Stops conversion without a refusal, with the given exit reason.
     */
    void exitSilently(SilentExit exit);

    /** Reports a refusal. */
    void reportRefusal(ReadRefusal refusal);

    /**
     * Marks the current element as consumed.
     */
    void markConsumed();

    interface BeforeHook {

        void run(ConversionContext context);
    }

    interface AfterHook {

        void run(ConversionContext context);
    }
}
