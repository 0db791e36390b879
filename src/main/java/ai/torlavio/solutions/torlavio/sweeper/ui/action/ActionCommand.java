/*
 * Sealed contract for one reversible edit on a document tree; only the listed commands may
 * implement it.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.action;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

/**
 * Jedna odwracalna zmiana na dokumencie — polimorficzna komenda edycji.
 */
public sealed interface ActionCommand permits Action, BatchAction, AddLaidBoxAction, RemoveLaidBoxAction, RecordMaskSheetTraceAction, RecordTemplateAimAction, AddOwnHitAction, RemoveOwnHitAction, ReplaceOwnHitAction {

    void apply(DocumentTree documentEntityVM);

    /**
     * Every implementation reverses its own apply here.
     */
    void undo(DocumentTree documentEntityVM);

}
