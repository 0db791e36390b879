/*
 * A context-menu entry that covers or unticks every occurrence of one word, either in the hit
 * group of the clicked entry or across all pages of the document. The label joins the change's
 * verb, the cleaned word and the scope phrase. Executing asks the finder for commands page by page
 * and runs them through the history controller as one batch, so they undo together.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

import ai.torlavio.solutions.torlavio.sweeper.controller.action.ActionHistoryController;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.service.match.ActionFinder;
import ai.torlavio.solutions.torlavio.sweeper.service.match.SearchKey;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.BatchAction;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.BoxEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.HitGroupModel;

import java.util.List;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class WordMenuAction implements ContextMenuCommand {

    private final ActionFinder service;
    private final ActionHistoryController history;
    private final BoxEntry annotation;
    private final DocumentTree docVM;
    private final Change change;
    private final Scope scope;

    @Override
    public String getLabel() {
        // The word goes through SearchKey.clean only for display; execute searches with the raw
        // word.
        return change.label + " „" + SearchKey.clean(annotation.getWord()) + "” " + scope.label;
    }

    @Override
    public void execute() {
        List<ActionCommand> commands = pages()
                .stream()
                .flatMap(page -> service.findCommands(page, annotation.getWord(), change.target).stream())
                .toList();
        // When no occurrence needs changing, nothing is performed, so no empty batch reaches the
        // history.
        if (!commands.isEmpty()) {
            history.perform(new BatchAction(commands), docVM);
        }
    }

    private List<HitGroupModel> pages() {
        // PAGE scope uses the hit group found for the clicked entry; Stream.ofNullable turns a
        // null result into an empty list, and the action then does nothing.
        return scope == Scope.DOCUMENT ? docVM.getPages() : Stream.ofNullable(service.findHitGroup(annotation)).toList();
    }

    enum Change {
        COVER("Zanonimizuj", BoxState.APPROVED),
        UNTICK("Odznacz", BoxState.REJECTED);

        private final String label;
        private final BoxState target;

        Change(String label, BoxState target) {
            this.label = label;
            this.target = target;
        }
    }

    enum Scope {
        PAGE("na tej stronie"),
        DOCUMENT("w całym dokumencie");

        private final String label;

        Scope(String label) {
            this.label = label;
        }
    }
}
