package ai.torlavio.solutions.torlavio.sweeper.app;

import ai.torlavio.solutions.torlavio.sweeper.app.project.SchedulerStatusBridge;
import ai.torlavio.solutions.torlavio.sweeper.controller.SidebarController;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorStatusBarController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SchedulerPhase;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Supplier;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Wraps a screen's content in the app shell.
 *
 * <p> Structure of the shell:
 * <ul>
 *   <li>LEFT: the navigation rail ({@code sidebar.fxml} /
 *       {@link SidebarController});</li>
 *   <li>CENTER: the screen's content;</li>
 *   <li>BOTTOM: in the focused shell only, the document status bar, whose
 *       engine half is shown only when there is an engine.</li>
 * </ul>
 *
 * <p>A {@link ModalOverlay} is layered above everything.
 */
final class AppShell {

    private final SidebarController.NavigationRoutes navigationRoutes;
    private final Supplier<SchedulerPhase> enginePhase;
    private final SidebarController.EngineControls engineControls;
    private final SchedulerStatusBridge statusBridge;
    private final boolean hasEngine;

    private final ModalOverlay overlay = new ModalOverlay();

    private SidebarController lastSidebar;
    private EditorStatusBarController lastDocumentStatusBar;
    private boolean railCollapsed;

    AppShell(SidebarController.NavigationRoutes navigationRoutes,
             Supplier<SchedulerPhase> enginePhase,
             SidebarController.EngineControls engineControls,
             SchedulerStatusBridge statusBridge,
             boolean hasEngine) {
        this.navigationRoutes = navigationRoutes;
        this.enginePhase = enginePhase;
        this.engineControls = engineControls;
        this.statusBridge = statusBridge;
        this.hasEngine = hasEngine;
    }

    /**
     * Wraps {@code content} in the shell, marks {@code active} in a fresh
     * sidebar, and returns the layered root (shell + modal overlay).
     *
     * @param projectName the open project's name to show in the sidebar, or
     *                    {@code null} when no project is open
     */
    Parent wrap(Parent content, SidebarController.Section active, String projectName) {
        try {
            ShellParts parts = buildParts();
            parts.sidebar().setActiveSection(active, projectName);
            // A plain shell has no engine status bar, so the bridge and the cached file half are
            // cleared and do not point at a discarded focused bar.
            statusBridge.setBottomStatusBar(null);
            lastDocumentStatusBar = null;
            return assemble(parts, content, null);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to build the app shell", e);
        }
    }

    /**
     * The focused shell: the navigation rail is hidden and the document status
     * bar sits below the content.
     */
    Parent wrapFocused(Parent content) {
        try {
            ShellParts parts = buildParts();
            // Hidden and left out of the layout.
            parts.navRail().setVisible(false);
            parts.navRail().setManaged(false);
            // The bar is built after buildParts so the bridge is given the new sidebar before the
            // new bottom bar.
            return assemble(parts, content, buildDocumentStatusBar());
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to build the app shell", e);
        }
    }

    private record ShellParts(SidebarController sidebar, Parent navRail) {}

    /** Loads the rail and wires engine state, collapse state, engine controls and the status bridge. */
    private ShellParts buildParts() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/sidebar.fxml"));
        SidebarController controller = new SidebarController(navigationRoutes);
        // The factory returns the prebuilt controller so it can receive the navigation routes
        // through its constructor.
        loader.setControllerFactory(clazz -> controller);
        Parent navRail = loader.load();

        // Reads the engine phase only once at build time; later changes must come through the
        // status bridge.
        controller.setEngineState(enginePhase.get());
        // The collapsed state carries over to every newly built rail.
        controller.setCollapsed(railCollapsed);
        // The listener writes back to this shell, so the next rail built after a screen change
        // opens in the same collapsed state.
        controller.setOnCollapseChanged(collapsed -> railCollapsed = collapsed);
        controller.setEngineControls(engineControls);

        // Each build repoints the bridge to the newest sidebar, and older sidebars stop receiving
        // updates.
        statusBridge.setSidebar(controller);
        lastSidebar = controller;
        return new ShellParts(controller, navRail);
    }

    /**
     * Loads the two-part bottom status bar. The engine half is wired to the
     * engine state, the stop action and the status bridge when there is an
     * engine, and hidden otherwise.
     */
    private Parent buildDocumentStatusBar() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/document_status_bar.fxml"));
        Parent node = loader.load();
        // The FXML must declare a DocumentStatusBarController, or this cast fails at run time.
        DocumentStatusBarController controller = loader.getController();
        if (hasEngine) {
            controller.engineHalfController().setEngineState(enginePhase.get());
            controller.engineHalfController().setStopAction(engineControls.stop());
            statusBridge.setBottomStatusBar(controller.engineHalfController());
        } else {
            controller.hideEngineHalf();
        }
        lastDocumentStatusBar = controller.fileHalfController();
        return node;
    }

    private Parent assemble(ShellParts parts, Parent content, Parent bottomStatusBar) {
        BorderPane shell = new BorderPane();
        shell.getStyleClass().add("app-shell");
        shell.setLeft(parts.navRail());
        if (bottomStatusBar == null) {
            shell.setCenter(content);
        } else {
            // The content takes the spare height above the status bar.
            VBox.setVgrow(content, Priority.ALWAYS);
            VBox bottomWrap = new VBox(content, bottomStatusBar);
            shell.setCenter(bottomWrap);
        }

        // Draws the navigation rail above the center content.
        parts.navRail().setViewOrder(-1.0);

        // The overlay is the same instance in every shell, and being added last it sits above the
        // shell in the stack.
        return new StackPane(shell, overlay);
    }

    ModalOverlay overlay() {
        return overlay;
    }

    /**
     * The sidebar of the most recently built shell, or {@code null} if none has
     * been built yet.
     */
    SidebarController lastSidebar() {
        return lastSidebar;
    }

    /**
     * The file half of the status bar built by the last {@link #wrapFocused};
     * {@code null} after {@link #wrap}.
     */
    EditorStatusBarController lastDocumentStatusBar() {
        return lastDocumentStatusBar;
    }
}
