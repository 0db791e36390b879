package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.controller.action.ActionHistoryController;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SweeperViewModel;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Zależności wspólne dla paneli edytora, przekazywane jako nazwane składowe.
 */
public record EditorPanelContext(
        PdfPageRenderer session,
        SweeperViewModel viewModel,
        ActionHistoryController history,
        DocumentEditorModel state,
        Runnable refreshTreeAndOverlay,
        Runnable renderOverlay,
        Runnable onTreeChanged,
        Consumer<AnnotationBox> navigateToBox,
        BiConsumer<Integer, List<AnnotationBox>> navigateToBoxes,
        Consumer<String> showMessage,
        IntConsumer goToPage,
        DocumentViewPanels documentView) {
}
