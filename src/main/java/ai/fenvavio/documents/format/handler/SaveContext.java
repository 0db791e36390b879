package ai.fenvavio.documents.format.handler;

import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.plan.NamedCode;
import ai.fenvavio.documents.save.MetadataChoice;

import java.util.List;
import java.util.Optional;

/**
 * The save pass's view for handlers: the model, the plan, the metadata choice, and per-save
 * state.
 */
public interface SaveContext {

  DocumentModel document();

  MaskPlan plan();

  MetadataChoice metadata();

  /** Whether {@link #entryIndices} is non-empty for the element. */
  default boolean hasSurvivingEntries(final ElementInfo source) {
    return !entryIndices(source).isEmpty();
  }

  /** The surviving entry indices for the element. */
  List<Integer> entryIndices(ElementInfo source);

  /** Whether the element changed. */
  boolean isChanged(ElementInfo source);

  <T> void setState(StateKey<T> key, T value);

  <T> void setScopedState(StateKey<T> key, T value);

  /**
   * Takes the key out of the state.
   */
  void removeState(StateKey<?> key);

  <T> Optional<T> findState(StateKey<T> key);

  /** Records one named edit. */
  void recordEdit(NamedCode edit);
}
