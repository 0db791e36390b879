/*
 * Copies a box onto every other page of the document and performs all the additions as one
 * BatchAction through the history, skipping the box's own page and pages that already hold an
 * equal box.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

import ai.torlavio.solutions.torlavio.sweeper.controller.action.ActionHistoryController;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.Action;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionType;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.BatchAction;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.HitGroupModel;

import java.util.ArrayList;
import java.util.List;

public class RepeatBoxOnEveryPageMenuAction implements ContextMenuCommand {

    private final ActionHistoryController history;
    private final BoxAnnotation sourceBox;
    private final DocumentTree docVM;

    public RepeatBoxOnEveryPageMenuAction(ActionHistoryController history, BoxAnnotation sourceBox, DocumentTree docVM) {
        this.history = history;
        this.sourceBox = sourceBox;
        this.docVM = docVM;
    }

    @Override
    public String getLabel() {
        return "Powtórz na każdej stronie";
    }

    @Override
    public void execute() {
        // Any missing collaborator makes the action do nothing.
        if (history == null || docVM == null || sourceBox == null) return;

        List<ActionCommand> addActions = new ArrayList<>();
        for (HitGroupModel pageNode : docVM.getPages()) {
            // The page node's depth serves as the page number compared with the box's page.
            int pageNumber = pageNode.depth();
            if (pageNumber == sourceBox.getPage()) continue;

            BoxAnnotation clone = sourceBox.copyToPage(pageNumber);

            // Skips a page whose annotations already contain an equal copy, judged by equals;
            // repeating twice adds nothing the second time.
            if (docVM.annotationsOnPage(pageNumber).contains(clone)) continue;

            // An ADD action whose state before and after is the clone's own state.
            addActions.add(new Action(ActionType.ADD, clone, clone.getState(), clone.getState()));
        }

        // No batch is performed when nothing was added, for example in a one-page document.
        if (!addActions.isEmpty()) {
            history.perform(new BatchAction(addActions), docVM);
        }
    }
}
